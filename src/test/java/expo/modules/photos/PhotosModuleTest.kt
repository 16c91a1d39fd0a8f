/*
 * Drives the photos module's getPhotoDetails and findImportantBoundingBoxesInPhoto on JPEGs
 * written into a temporary folder. Photos are reached both through file paths and through
 * TestMediaStore identifiers. Each call idles the main looper before its Promise is read. The box
 * tests check positions given as fractions of the upright frame.
 */
package expo.modules.photos

import android.graphics.Rect
import android.os.Looper
import androidx.exifinterface.media.ExifInterface
import expo.modules.imageanalysis.TestMediaStore
import expo.modules.imageanalysis.writePhoto
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotosModuleTest {
  @get:Rule val folder = TemporaryFolder()

  /**
   * This is a getter because TemporaryFolder has a root only once its rule has run, which is after
   * the instance is built.
   */
  private val missing get() = File(folder.root, "missing.jpg").path

  private val module = PhotosModule().apply { appContext = AppContext(RuntimeEnvironment.getApplication()) }

  /**
   * Idling the main looper after each call runs anything the function posted to the main thread,
   * so the Promise is settled when read.
   */
  private fun call(name: String, vararg args: Any?): Promise =
    module.definition().call(name, *args).also { shadowOf(Looper.getMainLooper()).idle() }

  @Suppress("UNCHECKED_CAST")
  private fun details(path: String) = call("getPhotoDetails", path).value as Map<String, Any?>

  @Suppress("UNCHECKED_CAST")
  private fun boxes(path: String, orientation: Int) = call("findImportantBoundingBoxesInPhoto", path, orientation).value as Map<String, Any?>

  /**
   * single() fails unless exactly one box came back; each coordinate may differ from the expected
   * one by up to 0.01.
   */
  private fun assertBox(expected: List<Double>, result: Map<String, Any?>) {
    @Suppress("UNCHECKED_CAST")
    val box = (result["boundingBoxes"] as List<Map<String, Double>>).single()
    listOf("x", "y", "width", "height").forEachIndexed { i, key -> assertEquals(key, expected[i], box.getValue(key), 0.01) }
  }

  @Test
  fun getPhotoDetailsReadsOrientationAndGps() {
    val located = writePhoto(folder.newFile("gps.jpg"), 200, 100, orientation = 6)
    // setLatLong stores the position as EXIF GPS tags, which come back within 1e-4 degrees.
    ExifInterface(located).apply { setLatLong(52.5, 13.4) }.saveAttributes()
    val plain = writePhoto(folder.newFile("plain.jpg"), 200, 100)

    val fromFile = details(located.path)
    assertEquals(6, fromFile["orientation"])
    assertEquals(52.5, fromFile["latitude"] as Double, 1e-4)
    assertEquals(13.4, fromFile["longitude"] as Double, 1e-4)
    // Without EXIF, orientation reads as 0 and both coordinates as null.
    assertEquals(mapOf("orientation" to 0, "latitude" to null, "longitude" to null), details(plain.path))

    TestMediaStore.register(located)
    // A content URI and a bare id both reach the same file through TestMediaStore and give the
    // same map.
    assertEquals(fromFile, details("content://media/external/images/media/7"))
    assertEquals(fromFile, details("7"))
  }

  @Test
  fun getPhotoDetailsRejectsAnUnreadablePath() {
    // The path doesn't exist, so reading EXIF fails and the Promise is rejected with EXIF_ERROR
    // rather than resolved.
    assertEquals("EXIF_ERROR", call("getPhotoDetails", missing).code)
  }

  @Test
  fun findImportantBoundingBoxesNormalisesTheSubjectsBox() {
    // The subject (100,60)-(200,180) in 400×300 gives x 100/400 = 0.25, y 60/300 = 0.2, width
    // 100/400 = 0.25 and height 120/300 = 0.4.
    val photo = writePhoto(folder.newFile("subject.jpg"), 400, 300, subject = Rect(100, 60, 200, 180))

    val result = boxes(photo.path, 1)
    // The identifier and the given orientation are echoed back as passed.
    assertEquals(listOf(photo.path, 1), listOf(result["localIdentifier"], result["orientation"]))
    assertBox(listOf(0.25, 0.2, 0.25, 0.4), result)

    TestMediaStore.register(photo)
    assertBox(listOf(0.25, 0.2, 0.25, 0.4), boxes("7", 1))
  }

  @Test
  fun findImportantBoundingBoxesTurnsTheFrameByGivenOrExifOrientation() {
    val subject = Rect(100, 60, 200, 180)
    // Turned a quarter clockwise, the frame becomes 300×400 and the subject spans
    // (120,100)-(240,200). That gives x 120/300 = 0.4, y 100/400 = 0.25, width 0.4 and height
    // 0.25.
    val given = boxes(writePhoto(folder.newFile("given.jpg"), 400, 300, subject = subject).path, 6)
    // Orientation 0 defers to the file's EXIF tag 6, so both photos end up in the same turned
    // frame.
    val fromExif = boxes(writePhoto(folder.newFile("exif.jpg"), 400, 300, subject = subject, orientation = 6).path, 0)

    for (result in listOf(given, fromExif)) {
      assertEquals(6, result["orientation"])
      assertBox(listOf(0.4, 0.25, 0.4, 0.25), result)
    }
  }

  @Test
  fun findImportantBoundingBoxesGivesNoBoxesForAnUnreadableImage() {
    // An unreadable file resolves rather than rejects, with no boxes and with the identifier and
    // orientation echoed.
    assertEquals(
      mapOf("localIdentifier" to missing, "boundingBoxes" to emptyList<Any>(), "orientation" to 3),
      boxes(missing, 3),
    )
  }
}
