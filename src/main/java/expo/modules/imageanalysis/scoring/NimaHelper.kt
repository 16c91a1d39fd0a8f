/*
 * Scores one preprocessed image with the technical model, then the aesthetic model. Both runs
 * share one output buffer, and each run is timed in milliseconds.
 */
package expo.modules.imageanalysis.scoring

import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer

internal object NimaHelper {

  fun run(technicalModel: Interpreter, aestheticModel: Interpreter, processedImage: TensorImage, output: TensorBuffer): NimaScore {
    val start = System.nanoTime()
    val technicalScore = NimaAesthetic.runTechnical(technicalModel, processedImage, output)

    val aestheticStart = System.nanoTime()
    // The technical score has already been extracted, so this run may overwrite the shared output
    // buffer.
    val aestheticScore = NimaAesthetic.runAesthetic(aestheticModel, processedImage, output)

    // Integer division truncates, so 2,500,000 ns becomes 2 ms.
    val performanceTechnical = (aestheticStart - start).div(1000000)
    val performanceAesthetic = (System.nanoTime() - aestheticStart).div(1000000)

    return NimaScore(technicalScore, aestheticScore, performanceTechnical, performanceAesthetic)
  }
}
