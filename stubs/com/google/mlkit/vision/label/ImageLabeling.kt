// Stand-in for ML Kit's image labeling (ML Kit is not served; its model can't run here). It names
// the colours of the image: each label's confidence is the share of pixels nearest that colour,
// and labels under the options' threshold are dropped.
package com.google.mlkit.vision.label

import android.graphics.Color
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions

/**
 * No index here, unlike ML Kit's ImageLabel.
 */
class ImageLabel(val text: String, val confidence: Float)

interface ImageLabeler {
  fun process(image: InputImage): Task<List<ImageLabel>>
}

object ImageLabeling {
  private val colours = linkedMapOf(
    "Red" to Color.RED, "Green" to Color.GREEN, "Blue" to Color.BLUE, "White" to Color.WHITE, "Black" to Color.BLACK,
  )

  @JvmStatic
  fun getClient(options: ImageLabelerOptions): ImageLabeler = object : ImageLabeler {
    override fun process(image: InputImage): Task<List<ImageLabel>> {
      val bitmap = image.bitmap
      val pixels = IntArray(bitmap.width * bitmap.height)
      bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
      val counts = pixels.asIterable().groupingBy { pixel -> colours.keys.minBy { distance(pixel, colours.getValue(it)) } }.eachCount()
      val labels = counts.map { (name, count) -> ImageLabel(name, count.toFloat() / pixels.size) }
        .filter { it.confidence >= options.confidenceThreshold }
      // Already complete when returned; ML Kit's task completes later, off the calling thread.
      return Tasks.forResult(labels)
    }
  }

  private fun distance(a: Int, b: Int): Int {
    val red = Color.red(a) - Color.red(b)
    val green = Color.green(a) - Color.green(b)
    val blue = Color.blue(a) - Color.blue(b)
    return red * red + green * green + blue * blue
  }
}
