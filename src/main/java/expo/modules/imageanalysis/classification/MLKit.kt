package expo.modules.imageanalysis.classification

import android.graphics.Bitmap
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.label.ImageLabeler
import expo.modules.imageanalysis.classification.utils.ClassificationResult
import kotlinx.coroutines.tasks.await

object MLKit {
  /* Runs Google ML Kit's image labeling model on the provided bitmap.
   *
   * @param rotatedBitmap The bitmap to process, already resized and rotated to
   *                      the correct orientation.
   * @param labeler       The ImageLabeler instance used for classification.
   *
   * @return Pair containing a list of classification results (label + confidence)
   *         and the ML Kit execution duration in milliseconds.
   */
  suspend fun runClassification(
    rotatedBitmap: Bitmap,
    labeler: ImageLabeler,
  ): Pair<List<ClassificationResult>, Long> {
    val mlkitStartingMS = System.nanoTime()

    // The rotation is 0 because the bitmap is already upright; a nonzero value would make ML Kit
    // rotate it again.
    val inputImage = InputImage.fromBitmap(rotatedBitmap, 0)
    val taskLabel = labeler.process(inputImage)
    // Labels are sorted so the highest confidence comes first.
    val labelResults =
      taskLabel
        .await() // Suspends the coroutine until the task completes
        .sortedByDescending { it.confidence }
        .map { label -> ClassificationResult(label.text, label.confidence) }

    // The duration includes image wrapping, waiting for the task, sorting and mapping, truncated
    // to whole milliseconds.
    val mlkitDurationMS = (System.nanoTime() - mlkitStartingMS) / 1_000_000

    return Pair(labelResults, mlkitDurationMS)
  }
}
