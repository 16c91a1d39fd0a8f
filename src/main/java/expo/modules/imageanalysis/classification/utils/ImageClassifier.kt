/*
 * Declares a classifier pipeline, called in order: build a TensorImage from a bitmap, run it to
 * get output tensors, then interpret them into classification results.
 */
package expo.modules.imageanalysis.classification.utils

import android.content.Context
import android.graphics.Bitmap
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer

internal interface ImageClassifier {
  fun createTensorImage(bitmap: Bitmap?, numResults: Int): TensorImage
  fun run(tensorImage: TensorImage?, context: Context?): Array<TensorBuffer>
  fun interpret(output: Array<TensorBuffer>): Array<ClassificationResult>
}
