// Stand-in for ML Kit's face detection (ML Kit is not served; its model can't run here). It
// reports one box around the pixels that differ, beyond JPEG noise, from the top-left
// (background) pixel, in the frame turned by the image's rotation as ML Kit reports it; none
// when no pixel differs or the box is narrower than the minimum face size times the image width.
// Only bounding boxes are produced, so the performance, landmark, classification and contour
// modes change nothing.
package com.google.mlkit.vision.face

import android.graphics.Color
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import kotlin.math.abs

class Face(val boundingBox: Rect)

class FaceDetectorOptions private constructor(val minFaceSize: Float) {
  companion object {
    const val PERFORMANCE_MODE_FAST = 1
    const val LANDMARK_MODE_NONE = 1
    const val CLASSIFICATION_MODE_NONE = 1
    const val CONTOUR_MODE_NONE = 1
  }

  class Builder {
    private var minFaceSize = 0.1f

    fun setPerformanceMode(mode: Int) = this

    fun setLandmarkMode(mode: Int) = this

    fun setClassificationMode(mode: Int) = this

    fun setContourMode(mode: Int) = this

    fun setMinFaceSize(minFaceSize: Float) = apply { this.minFaceSize = minFaceSize }

    fun build() = FaceDetectorOptions(minFaceSize)
  }
}

/**
 * No close() here, unlike ML Kit's detector.
 */
interface FaceDetector {
  fun process(image: InputImage): Task<List<Face>>
}

object FaceDetection {
  /** Largest difference of one colour channel that is still taken for JPEG noise. */
  private const val NOISE = 48

  @JvmStatic
  fun getClient(options: FaceDetectorOptions): FaceDetector = object : FaceDetector {
    // The returned task is already complete; ML Kit's completes later, off the calling thread.
    override fun process(image: InputImage): Task<List<Face>> {
      val bitmap = image.bitmap
      val width = bitmap.width
      val height = bitmap.height
      val pixels = IntArray(width * height)
      bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
      val background = pixels[0]
      var left = width
      var top = height
      var right = 0
      var bottom = 0
      for (y in 0 until height) for (x in 0 until width) {
        val pixel = pixels[y * width + x]
        if (abs(Color.red(pixel) - Color.red(background)) > NOISE ||
          abs(Color.green(pixel) - Color.green(background)) > NOISE ||
          abs(Color.blue(pixel) - Color.blue(background)) > NOISE
        ) {
          left = minOf(left, x)
          top = minOf(top, y)
          right = maxOf(right, x + 1)
          bottom = maxOf(bottom, y + 1)
        }
      }
      if (right == 0) return Tasks.forResult(emptyList())
      val box = Rect(left, top, right, bottom)
      val turned = when (image.rotationDegrees) {
        90 -> Rect(height - box.bottom, box.left, height - box.top, box.right)
        180 -> Rect(width - box.right, height - box.bottom, width - box.left, height - box.top)
        270 -> Rect(box.top, width - box.right, box.bottom, width - box.left)
        else -> box
      }
      val turnedWidth = if (image.rotationDegrees % 180 == 0) width else height
      if (turned.width() < options.minFaceSize * turnedWidth) return Tasks.forResult(emptyList())
      return Tasks.forResult(listOf(Face(turned)))
    }
  }
}
