/*
 * Everything runs on the test thread. analyze gets all photos in one call, while the two photos
 * functions run once per photo, and the main looper is idled before a bounding-box result is read.
 * Both modules share one AppContext built on the activity's application context.
 */
package com.pribedor

import android.graphics.Bitmap
import android.os.Looper
import expo.modules.imageanalysis.ImageAnalysisModule
import expo.modules.imageanalysis.PhotoInput
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.photos.PhotosModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric, then calls the native modules on the photos named by
 * -Dphotos=a.jpg,b.jpg as the app's JavaScript would, and prints what each returns. An example,
 * not a test: surefire's default run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
  /**
   * A rejected Promise carries a code; otherwise its value is printed, which stays null if nothing
   * settled the Promise.
   */
  private fun show(promise: Promise) = if (promise.code != null) "rejected ${promise.code}: ${promise.message}" else promise.value

  @Test
  fun start() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    println("Started and resumed ${activity.localClassName}; React component: ${activity.reactActivityDelegate.mainComponentName}")

    // With no -Dphotos, the empty default splits into one blank entry, which the filter drops,
    // leaving an empty list.
    val photos = System.getProperty("photos", "").split(',').filter { it.isNotBlank() }
    val appContext = AppContext(activity.applicationContext)
    // The context is assigned before definition(), so every function the definition holds runs
    // with it.
    val imageAnalysis = ImageAnalysisModule().apply { this.appContext = appContext }.definition()
    val photosModule = PhotosModule().apply { this.appContext = appContext }.definition()

    // Robolectric's native graphics set up their JNI class table on first use, which is not safe
    // from analyze's parallel workers; a first use here on the test thread comes before them.
    Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4))
    println("ImageAnalysis.analyze:")
    @Suppress("UNCHECKED_CAST")
    (imageAnalysis.call("analyze", photos.map { PhotoInput(it, 0) }).value as List<Any>).forEach { println("  $it") }
    for (path in photos) {
      println("PhotosModule.getPhotoDetails($path): ${show(photosModule.call("getPhotoDetails", path))}")
      val boxes = photosModule.call("findImportantBoundingBoxesInPhoto", path, 0)
      // Idling the main looper runs whatever the call posted to the main thread, so the Promise is
      // settled before show reads it.
      shadowOf(Looper.getMainLooper()).idle()
      println("PhotosModule.findImportantBoundingBoxesInPhoto($path, 0): ${show(boxes)}")
    }
  }
}
