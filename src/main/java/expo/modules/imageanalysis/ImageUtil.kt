package expo.modules.imageanalysis

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface
import java.io.File
import kotlin.math.pow
import kotlin.math.roundToInt

object ImageUtil {

  /** Round a value to a given number of decimal places */
  fun roundVal(value: Double, factor: Int = 2): Double {
    // For example, value 3.14159 with factor 2 gives 314.159, which rounds to 314 and is divided
    // back to 3.14.
    val multiplier = 10.0.pow(factor)
    return (value * multiplier).roundToInt() / multiplier
  }

  /**
   * Loads a bitmap from a URI string and returns it as a scaled and rotated bitmap.
   *
   *
   * @param context The application context, required to access content resolver.
   * @param uriString The string representation of the image URI.
   *                  Supports content:// or file:// URIs, along with file paths or media store IDs.
   * @param orientationHint EXIF orientation to use; values below 1 make the EXIF data be read instead.
   * @param reqSize The target size (in pixels) for the scaled bitmap.
   *                Defaults to 512.
   *
   * @return ImageData containing the URI, its metadata, the orientation, the original pixel count,
   *         the duration in milliseconds and the rotated bitmap.
   */
  fun getScaledAndRotatedBitmap(
    context: Context,
    uriString: String,
    orientationHint: Int,
    reqSize: Int = 512
  ): ImageData {
    // nanoTime is monotonic, so the elapsed time is not affected by wall-clock changes. Dividing
    // by 1_000_000F keeps fractional milliseconds, e.g. 2_500_000 ns gives 2.5.
    val startingMS = System.nanoTime()
    val uri = uriFromString(uriString)
    val uriMetadata = queryImageMeta(context, uri)
    // The metadata query runs before decoding and is included in the measured duration.
    val bitmapData = decodeBitmap(context, uri, reqSize, orientationHint) // first is bitmap, second is orientation, third is original pixel count
    val duration = (System.nanoTime() - startingMS) / 1_000_000F

    return ImageData(
      uriString,
      uriMetadata,
      bitmapData.second,
      bitmapData.third,
      duration,
      bitmapData.first
    )
  }

  /**
   * Parses a URI string and attempts to convert it into a [Uri] object.
   *
   *
   * This method supports three types of URI strings:
   * 1. Content URIs or file URIs (e.g., "content:// ..." or "file://")
   * 2. Media store IDs given as numeric strings
   * 3. Paths of existing files
   *
   * @param uriString The string representation of a URI, media store ID or file path.
   * @return A parsed [Uri] object.
   *
   */

  private fun uriFromString(uriString: String): Uri {
    // The numeric check comes before the file check, so a relative path made only of digits is
    // treated as a media store ID.
    return if (uriString.startsWith("content://") || uriString.startsWith("file://")) {
      // If the string looks like a content:// or file:// URI, parse it directly
      Uri.parse(uriString)
    } else if (uriString.matches(Regex("^\\d+$"))) {
      // If it's a numeric string, assume it's a media store ID
      val id = uriString.toLongOrNull() ?: throw Exception("Cannot decode uri from string: $uriString")
      // All-digit strings too long for a Long fail toLongOrNull and throw.
      ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
    } else {
      // Otherwise, assume it's a file path and convert it to a Uri
      val file = File(uriString)
      // Plain paths must exist when parsed; a missing file fails here rather than later during
      // decoding.
      if (file.exists()){
        Uri.fromFile(file)
      } else {
        throw Exception("Cannot decode uri from string: $uriString")
      }
    }
  }

  /* Queries and parses metadata from a given content URI.
   *
   * @param context The application or activity context.
   * @param uri     The URI of the image or media file to query.
   *
   * @return A string of the form "bucket name/file name".
   *         Parts that can't be determined appear as "null".
   */
  private fun queryImageMeta(context: Context, uri: Uri): String {
    val contentResolver = context.contentResolver

    val projection = mutableListOf(
      MediaStore.Images.Media.DISPLAY_NAME,
      MediaStore.Images.Media.BUCKET_DISPLAY_NAME
    ).apply {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        add(MediaStore.Images.Media.RELATIVE_PATH)
      }
    }.toTypedArray()

    var fileName: String? = null
    var relPath: String? = null

    // If the provider returns no cursor or no rows, both parts stay null and the result is
    // "null/null".
    contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
      if (cursor.moveToFirst()) {
        fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME))
        // A missing bucket column gives index -1, so it is checked before reading.
        relPath = if (cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME) < 0)
          null
        else
          cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME))
      }
    }

    return "$relPath/$fileName"
  }

  /**
   * Decodes a [Bitmap] from the given image [uri] with optional downscaling and
   * automatic EXIF-based rotation.
   *
   * Steps:
   * 1) Read image bounds to compute `inSampleSize`
   * 2) Decode bitmap at target resolution
   * 3) If [orientationFallback] < 1, read EXIF orientation to compute rotation degrees
   * 4) Rotate bitmap if needed
   *
   * @param context Used to access [ContentResolver] for image loading.
   * @param uri The [Uri] of the image (e.g., content://media/external/images/media/123).
   * @param reqSize Target display size (pixels).
   * @param orientationFallback If >= 1, this value is returned as is, EXIF is not read and no rotation is applied.
   *
   * @return Triple of the decoded rotated bitmap, its orientation, and the original pixel count
   * @throws Exception if the bitmap cannot be decoded.
   */
  private fun decodeBitmap(
    context: Context,
    uri: Uri,
    reqSize: Int,
    orientationFallback: Int
  ): Triple<Bitmap, Int, Int> {
    val resolver: ContentResolver = context.contentResolver

    val decoded = resolver.openFileDescriptor(uri, "r")?.use { pfd ->
      // 1) bounds-only pass
      val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      // With inJustDecodeBounds set, this call returns null and only fills outWidth and outHeight.
      BitmapFactory.decodeFileDescriptor(pfd.fileDescriptor, null, opts)
      val pixelCount = opts.outWidth * opts.outHeight

      // 2) full decode with inSampleSize
      val inSampleSize = calculateInSampleSize(opts.outWidth, opts.outHeight, reqSize)
      val decodeOpts = BitmapFactory.Options().apply {
        this.inSampleSize = inSampleSize
        inJustDecodeBounds = false
      }
      // A failed full decode makes the use block return null, which becomes the exception below.
      val bitmap = BitmapFactory.decodeFileDescriptor(pfd.fileDescriptor, null, decodeOpts)
        ?: return@use null

      // When the hint is 1 or more it is returned unchanged and degrees stays 0, so the bitmap is
      // not rotated.
      var exifOrientation = orientationFallback
      var degrees = 0
      if (orientationFallback < 1) {
        // 3) EXIF orientation; failures leave the bitmap unrotated
        try {
          // EXIF is read from a fresh stream, separate from the descriptor used for decoding. If
          // parsing throws, exifOrientation keeps the fallback value and degrees stays 0.
          resolver.openInputStream(uri)?.use { input ->
            exifOrientation = ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            degrees = exifToDegrees(exifOrientation)
          }
        } catch (e: Exception) {
          // ignore
        }
      }
      // 4) rotate if needed
      Triple(rotateBitmapIfNeeded(bitmap, degrees), exifOrientation, pixelCount)
    }

    return decoded ?: throw Exception("Cannot decode bitmap from URI: $uri")
  }

  /**
   * Calculates an appropriate inSampleSize value based on the original bitmap dimensions
   * and the requested maximum size. The size is a power of two for efficient decoding.
   *
   * @param width Original width of the bitmap.
   * @param height Original height of the bitmap.
   * @param reqSize Desired size in pixels.
   *
   * @return Power-of-two integer passed to [BitmapFactory.Options.inSampleSize].
   */
  private fun calculateInSampleSize(width: Int, height: Int, reqSize: Int): Int {
    // Images already within reqSize on both sides are decoded at full size.
    if (width <= reqSize && height <= reqSize) return 1
    var inSampleSize = 1
    val halfWidth = width / 2
    val halfHeight = height / 2
    // Halving continues only while both halved sides stay at least reqSize. For example, 4000x3000
    // with reqSize 512 gives 4, because 2000/4 = 500 < 512, so the image decodes to 1000x750 and
    // neither side drops below reqSize.
    while (halfWidth / inSampleSize >= reqSize && halfHeight / inSampleSize >= reqSize) {
      inSampleSize *= 2
    }
    return inSampleSize
  }

  /**
   * Rotates the provided bitmap according to the given rotation degrees.
   * If rotation is needed, a new bitmap is created and the original bitmap is recycled.
   *
   *
   * @param src The source bitmap to rotate.
   * @param degrees The rotation angle in degrees (0, 90, 180, 270).
   * @return A rotated bitmap or the original if no rotation is needed.
   *
   */
  private fun rotateBitmapIfNeeded(src: Bitmap, degrees: Int): Bitmap {
    if (degrees == 0) return src
    val m = Matrix().apply { postRotate(degrees.toFloat()) }
    // The final true enables bilinear filtering while rotating.
    val out = Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true)
    // createBitmap can return the source itself, so src is recycled only when a distinct bitmap
    // was produced.
    if (out != src && !src.isRecycled) {
      try {
        src.recycle()
      } catch (e: Exception) {
        // ignore
      }
    }
    return out
  }

  /**
   * Converts an EXIF orientation value to the corresponding rotation angle in degrees.
   *
   * @param exifOrientation EXIF orientation flag (one of [ExifInterface.ORIENTATION_NORMAL],
   *                        [ExifInterface.ORIENTATION_ROTATE_90], etc.).
   *
   * @return The rotation angle: 0, 90, 180, or 270 degrees.
   */
  private fun exifToDegrees(exifOrientation: Int): Int {
    return when (exifOrientation) {
      ExifInterface.ORIENTATION_ROTATE_90 -> 90
      ExifInterface.ORIENTATION_ROTATE_180 -> 180
      ExifInterface.ORIENTATION_ROTATE_270 -> 270
      // Flip and transpose orientations fall through to 0, so mirrored images are returned
      // unmirrored and unrotated.
      ExifInterface.ORIENTATION_NORMAL -> 0
      else -> 0
    }
  }

  /**
   * Normalization is the act of taking an input, which has continuous values with possibly different ranges,
   * and transforming it into a small representation relative to the range [min, max];
   * the result is clamped to [0, 1].
   *
   * @param value Value to normalize.
   * @param min Minimum value of the range.
   * @param max Maximum value of the range.
   */
  fun normalize(value: Double, min: Double, max: Double): Double {
    val normalized = (value - min) / (max - min)
    if (normalized > 1.0) return 1.0
    if (normalized < 0.0) return 0.0
    return normalized
  }

}
