/*
 * Runs the image-analysis module's analyze function end to end on JPEGs written into a temporary
 * folder. For each photo it checks the labels, utility flag, reasons, orientation, score and
 * feature hash that come back. The second test routes a content URI and a bare number through
 * TestMediaStore, so the photo's path comes from the MediaStore bucket and display name.
 */
package expo.modules.imageanalysis

import android.graphics.Color
import android.graphics.Rect
import android.util.Base64
import expo.modules.imageanalysis.classification.utils.ClassificationResult
import expo.modules.kotlin.AppContext
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageAnalysisModuleTest {
  @get:Rule val folder = TemporaryFolder()

  private val module = ImageAnalysisModule().apply { appContext = AppContext(RuntimeEnvironment.getApplication()) }

  @Suppress("UNCHECKED_CAST")
  private fun analyze(vararg photos: PhotoInput) =
    module.definition().call("analyze", photos.toList()).value as List<ImageAnalysisResult>

  @Test
  fun analyzeScoresEachPhotoInInputOrder() {
    // 2400×1800 is 4,320,000 pixels, above the 4,000,000 floor used in calculatingResult's tests,
    // so size raises no reason.
    val big = writePhoto(folder.newFile("big.jpg"), 2400, 1800, background = Color.RED, orientation = 6)
    // The blue subject covers 240×300 of 400×300 pixels, a 0.6 share, which is under 0.65 and so
    // gives Label conf; only Blue is reported, and 120,000 pixels give File.
    val small = writePhoto(folder.newFile("small.jpg"), 400, 300, subject = Rect(0, 0, 240, 300))

    // The unreadable third photo still yields an entry, so the results line up with the inputs.
    val (first, second, missing) = analyze(PhotoInput(big.path, 0), PhotoInput("file://" + small.path, 1), PhotoInput(File(folder.root, "missing.jpg").path, 0))

    assertEquals(big.path, first.uri)
    assertEquals(listOf(ClassificationResult("Red", 1f)), first.classification)
    assertEquals(false, first.isUtility)
    assertEquals("", first.debug2)
    assertEquals(6, first.exif)
    // The stand-in models give 5.5 for a one-colour photo: (5.5 + (1 + 0.5) / 4 + 5.5 / 3 - 2) / 10.
    assertEquals(0.5708f, first.score, 0.001f)
    // 160 bytes hold 1280 features at one bit each.
    assertEquals(160, Base64.decode(first.featureHash, Base64.NO_WRAP).size)

    assertEquals("file://" + small.path, second.uri)
    assertEquals(listOf("Blue"), second.classification!!.map { it.label })
    assertEquals(true, second.isUtility)
    assertEquals("File \nLabel conf \n", second.debug2)
    assertEquals(1, second.exif)

    assertEquals(ImageAnalysisResult("", null, 0.1f, false, 0), missing)
  }

  @Test
  fun analyzeReadsMediaStoreNamesAndAppliesForbiddenPaths() {
    val photo = writePhoto(folder.newFile("shot.jpg"), 2400, 1800, background = Color.GREEN)
    // Both identifiers resolve through TestMediaStore to this file, named inside a Screenshots
    // bucket.
    TestMediaStore.register(photo, bucket = "Screenshots")

    val results = analyze(PhotoInput("content://media/external/images/media/7", 1), PhotoInput("7", 1))

    assertEquals(listOf("Green", "Green"), results.map { it.classification!!.single().label })
    // The photo is large and entirely green, so the forbidden Screenshots folder is the only
    // reason given.
    assertEquals(listOf("File \n", "File \n"), results.map { it.debug2 })
  }
}
