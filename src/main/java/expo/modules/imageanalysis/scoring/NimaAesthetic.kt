/*
 * Runs a TensorFlow Lite interpreter on an image and reduces the first ten outputs to one weighted
 * score. The aesthetic and technical entry points do the same work and differ only in name.
 */
package expo.modules.imageanalysis.scoring

import android.util.Log
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer

internal object NimaAesthetic {
  fun runAesthetic(interpreter: Interpreter, tensorImage: TensorImage, output: TensorBuffer): Float {
    // Rewinding both buffers resets their positions, so repeated runs read input and write output
    // from the start.
    interpreter.run(tensorImage.buffer.rewind(), output.buffer.rewind())

    return interpret(output)
  }

  fun runTechnical(interpreter: Interpreter, tensorImage: TensorImage, output: TensorBuffer): Float {
    interpreter.run(tensorImage.buffer.rewind(), output.buffer.rewind())

    return interpret(output)
  }

  private fun interpret(output: TensorBuffer): Float {
    var score = 0.0f
    val scoreElements = output.floatArray

    // Weighted mean over the 10 score buckets (1..10)
    for (index in 0 until 10) {
      // If bucket 3 and bucket 5 each hold 0.5, the score is 1.5 + 2.5 = 4.0.
      score += scoreElements[index] * (index + 1)
    }
    Log.i("NimaAesthetic", "score: $score")

    return score
  }
}
