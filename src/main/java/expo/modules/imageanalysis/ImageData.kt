/*
 * Holds a prepared photo passed from a loader to the consumer: its bitmap plus file metadata.
 */
package expo.modules.imageanalysis

import android.graphics.Bitmap

data class ImageData(
  val uri: String,
  val filePath: String,
  val orientation: Int,
  val resolution: Int,
  val performance: Float,
  val scaledAndRotatedBitmap: Bitmap,
)
