/*
 * Helpers for the image tests. writePhoto makes a real JPEG with known colours and an optional
 * EXIF orientation, and TestMediaStore answers MediaStore queries and file opens for content
 * identifiers. TestMediaStore keeps its file and bucket in the companion object, because
 * Robolectric creates the provider instance itself. register must therefore run before anything
 * queries it.
 */
package expo.modules.imageanalysis

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface
import java.io.File
import org.robolectric.Robolectric

/** Writes a JPEG of [background] with an optional [subject] rectangle of [subjectColor]. */
fun writePhoto(
  file: File,
  width: Int,
  height: Int,
  background: Int = Color.WHITE,
  subject: Rect? = null,
  subjectColor: Int = Color.BLUE,
  orientation: Int? = null,
): File {
  val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
  val canvas = Canvas(bitmap)
  canvas.drawColor(background)
  if (subject != null) canvas.drawRect(subject, Paint().apply { color = subjectColor })
  file.parentFile?.mkdirs()
  file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
  // The tag is written after compress, which writes pixels only; saveAttributes then rewrites the
  // file in place.
  if (orientation != null) {
    // Only the tag changes and the pixels stay as drawn, so readers that honour tag 6 turn the
    // image a quarter clockwise.
    ExifInterface(file).apply { setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString()) }.saveAttributes()
  }
  return file
}

/**
 * Stands in for the device's MediaStore in tests: every image it is asked for is [file], shown as
 * [bucket]/[file]'s name.
 */
class TestMediaStore : ContentProvider() {
  companion object {
    /**
     * This is lateinit, so a query or openFile before register throws, as no file has been set.
     */
    lateinit var file: File
    /**
     * register passes Camera when no bucket is given, so each call resets any earlier bucket.
     */
    var bucket = "Camera"

    fun register(file: File, bucket: String = "Camera") {
      this.file = file
      this.bucket = bucket
      // Installs the provider under the MediaStore authority, so MediaStore content URIs reach it.
      Robolectric.setupContentProvider(TestMediaStore::class.java, MediaStore.AUTHORITY)
    }
  }

  override fun onCreate() = true

  /**
   * The URI, projection, selection and order are ignored: every query returns one row, the file's
   * name and the bucket, whatever id is asked for.
   */
  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?) =
    MatrixCursor(arrayOf(MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.BUCKET_DISPLAY_NAME)).apply {
      addRow(arrayOf(file.name, bucket))
    }

  /**
   * The mode is ignored; the file is always opened read-only.
   */
  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)

  override fun getType(uri: Uri): String? = null

  override fun insert(uri: Uri, values: ContentValues?): Uri? = null

  override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
