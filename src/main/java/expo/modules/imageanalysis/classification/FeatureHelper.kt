package expo.modules.imageanalysis.classification

import expo.modules.imageanalysis.classification.utils.FeatureUtil
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer

object FeatureHelper {
  /*
   * Run the features model and calculate the features to compute the image similarity.
   *
   * @return A FeatureResult containing the base64 encoded feature vector and performance metrics.
   */
  fun run(
    featuresModel: Interpreter,
    processedImage: TensorImage,
    output: TensorBuffer,
  ): FeatureResult {
    val featuresStartingMS = System.nanoTime()

    // Both buffers are rewound so the interpreter reads the input and writes the output from
    // position 0, even when the buffers were used before.
    featuresModel.run(processedImage.buffer.rewind(), output.buffer.rewind())

    // Integer division truncates to whole milliseconds, so runs shorter than 1 ms report 0.
    val featuresDurationMS = (System.nanoTime() - featuresStartingMS) / 1_000_000

    // The hash comes from the output buffer's floats after the model has filled it.
    val featureHash = FeatureUtil.convertToBinaryBase64(output.floatArray)

    return FeatureResult(featureHash, featuresDurationMS)
  }
}
