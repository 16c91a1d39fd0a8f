package expo.modules.photos

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class PhotosModule : Module() {
  // ML Kit face detector - lazy initialized
  private val faceDetector: FaceDetector by lazy {
    val options = FaceDetectorOptions.Builder()
      .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
      .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
      .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
      .setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE)
      .setMinFaceSize(0.1f)
      .build()
    FaceDetection.getClient(options)
  }

  val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()
    
  override fun definition() = ModuleDefinition {
    Name("PhotosModule")

    AsyncFunction("getPhotoDetails") { imagePath: String, promise: Promise ->
      try {
        val exif = getExifFromPath(imagePath)

        // A missing tag yields ORIENTATION_UNDEFINED, so callers can tell "no tag" apart from an
        // explicit normal orientation.
        val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)

        val latLong = exif.latLong
        // latLong is null when the GPS tags are absent; both coordinates are then sent as null so
        // the result always has the same three keys.
        if (latLong != null && latLong.size == 2) {
          promise.resolve(
            mapOf(
              "orientation" to orientation,
              "latitude" to latLong[0],
              "longitude" to latLong[1]
            )
          )
        } else {
          promise.resolve(
            mapOf(
              "orientation" to orientation,
              "latitude" to null,
              "longitude" to null
            )
          )
        }
      } catch (e: Exception) {
        // Any failure, including an unopenable stream or a digit string too long for Long, rejects
        // with EXIF_ERROR.
        promise.reject("EXIF_ERROR", "Failed to read EXIF data: ${e.message}", e)
      }
    }

    // Never rejects: every error path inside resolves with an empty box list.
    AsyncFunction("findImportantBoundingBoxesInPhoto") { imagePath: String, imageOrientation: Int, promise: Promise ->
      findBoundingBoxesWithFaceDetection(imagePath, imageOrientation, promise)
    }
  }

  private fun getExifFromPath(imagePath: String): ExifInterface {
    return if (imagePath.startsWith("content://")) {
      val uri = Uri.parse(imagePath)
      // The elvis covers the whole chain, so a missing React context and a null stream both end in
      // the throw.
      appContext.reactContext?.contentResolver?.openInputStream(uri)?.use { inputStream ->
        ExifInterface(inputStream)
      } ?: throw Exception("Could not open input stream for URI: $imagePath")
    } else if (imagePath.matches(Regex("""^\d+$"""))) {
      // Any all-digit string is taken as a MediaStore image id and turned into a content URI under
      // the external images collection.
      val assetId = imagePath.toLong()
      val photoUri = Uri.withAppendedPath(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        assetId.toString()
      )
      appContext.reactContext?.contentResolver?.openInputStream(photoUri)?.use { inputStream ->
        ExifInterface(inputStream)
      } ?: throw Exception("Could not open input stream for asset ID: $imagePath")
    } else {
      // Anything else is read as a filesystem path; read errors propagate to the caller's catch.
      ExifInterface(imagePath)
    }
  }

  private fun findBoundingBoxesWithFaceDetection(imagePath: String, imageOrientation: Int, promise: Promise) {
    try {
      val bitmap = loadBitmapForFaceDetection(imagePath)
      // Unreadable or undecodable images resolve with no boxes and echo the caller's orientation
      // unchanged.
      if (bitmap == null) {
        promise.resolve(mapOf(
          "localIdentifier" to imagePath,
          "boundingBoxes" to emptyList<Map<String, Double>>(),
          "orientation" to imageOrientation
        ))
        return
      }

      // Use provided orientation, or read from EXIF if not provided
      val orientation = when {
        // Only positive values count as "provided"; 0 or negative triggers an EXIF read, which
        // falls back to ORIENTATION_NORMAL and hence 0 degrees.
        imageOrientation > 0 -> imageOrientation
        else -> {
          val exif = getExifFromPath(imagePath)
          exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }
      }
      // Mirrored and transposed orientations are not rotations here and fall through to 0 degrees.
      val rotationDegrees = when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90
        ExifInterface.ORIENTATION_ROTATE_180 -> 180
        ExifInterface.ORIENTATION_ROTATE_270 -> 270
        else -> 0
      }

      // ML Kit applies this rotation before detecting, so face boxes come back in upright-image
      // coordinates.
      val inputImage = InputImage.fromBitmap(bitmap, rotationDegrees)

      faceDetector.process(inputImage)
        .addOnSuccessListener { faces ->
          val boundingBoxes = mutableListOf<Map<String, Double>>()

          // Face boxes are in the rotated image's coordinates, so width and height swap for 90/270
          val isSideways = rotationDegrees == 90 || rotationDegrees == 270
          // Example: a 480x360 bitmap with rotation 90 is 360 wide and 480 tall upright, so a box
          // with left 90 gives x = 0.25.
          val imageWidth = (if (isSideways) bitmap.height else bitmap.width).toDouble()
          val imageHeight = (if (isSideways) bitmap.width else bitmap.height).toDouble()

          for (face in faces) {
            val boundingBox = face.boundingBox

            // The box and the divisor are both in downsampled pixels, so the fractions do not
            // depend on the sample size used to load the bitmap.
            val normalizedX = boundingBox.left.toDouble() / imageWidth
            val normalizedY = boundingBox.top.toDouble() / imageHeight
            val normalizedWidth = boundingBox.width().toDouble() / imageWidth
            val normalizedHeight = boundingBox.height().toDouble() / imageHeight

            boundingBoxes.add(mapOf(
              "x" to normalizedX,
              "y" to normalizedY,
              "width" to normalizedWidth,
              "height" to normalizedHeight
            ))
          }

          // Recycled only after its dimensions are read above; each listener recycles once, so the
          // bitmap must not be touched afterwards.
          bitmap.recycle()

          promise.resolve(mapOf(
            "localIdentifier" to imagePath,
            "boundingBoxes" to boundingBoxes,
            "orientation" to orientation
          ))
        }
        .addOnFailureListener { e ->
          bitmap.recycle()
          // Unlike the null-bitmap and exception paths, this reports the orientation that was
          // actually resolved.
          promise.resolve(mapOf(
            "localIdentifier" to imagePath,
            "boundingBoxes" to emptyList<Map<String, Double>>(),
            "orientation" to orientation
          ))
        }

    } catch (e: Exception) {
      // Reached when the bitmap load or EXIF read throws synchronously; reports the caller's raw
      // orientation.
      promise.resolve(mapOf(
        "localIdentifier" to imagePath,
        "boundingBoxes" to emptyList<Map<String, Double>>(),
        "orientation" to imageOrientation
      ))
    }
  }

  private fun loadBitmapFromPath(imagePath: String): Bitmap? {
    return try {
      when {
        imagePath.startsWith("content://") -> {
          val uri = Uri.parse(imagePath)
          appContext.reactContext?.contentResolver?.openInputStream(uri)?.use { inputStream ->
            BitmapFactory.decodeStream(inputStream)
          }
        }
        imagePath.matches(Regex("""^\d+$""")) -> {
          val assetId = imagePath.toLong()
          val uri = Uri.withAppendedPath(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            assetId.toString()
          )
          appContext.reactContext?.contentResolver?.openInputStream(uri)?.use { inputStream ->
            BitmapFactory.decodeStream(inputStream)
          }
        }
        else -> {
          BitmapFactory.decodeFile(imagePath)
        }
      }
    } catch (e: Exception) {
      null
    }
  }
  
  /**
   * Load bitmap downsampled towards maxSize pixels for ML Kit face detection.
   */
  private fun loadBitmapForFaceDetection(imagePath: String, maxSize: Int = 480): Bitmap? {
    // Uses the same three-way dispatch as getExifFromPath and caps the decode near 480 pixels by
    // default; any exception becomes null so the caller resolves with no boxes.
    return try {
      when {
        imagePath.startsWith("content://") -> {
          val uri = Uri.parse(imagePath)
          loadScaledBitmapFromUri(uri, maxSize)
        }
        imagePath.matches(Regex("""^\d+$""")) -> {
          val assetId = imagePath.toLong()
          val uri = Uri.withAppendedPath(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            assetId.toString()
          )
          loadScaledBitmapFromUri(uri, maxSize)
        }
        else -> {
          loadScaledBitmapFromFile(imagePath, maxSize)
        }
      }
    } catch (e: Exception) {
      null
    }
  }
  
  /**
   * Load bitmap from URI with inSampleSize for memory-efficient downsampling.
   * Uses two-pass approach: first read dimensions, then decode at reduced size.
   */
  private fun loadScaledBitmapFromUri(uri: Uri, maxSize: Int): Bitmap? {
    // First pass: get dimensions without loading full bitmap
    appContext.reactContext?.contentResolver?.openInputStream(uri)?.use { inputStream ->
      val options = BitmapFactory.Options().apply {
        // In this mode decodeStream allocates no pixels and only fills outWidth and outHeight.
        inJustDecodeBounds = true
      }
      BitmapFactory.decodeStream(inputStream, null, options)
      
      // Calculate sample size
      options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, maxSize)
      // The first stream has been consumed by the bounds pass, so a fresh stream is opened for the
      // real decode; the return inside use exits the whole function.
      options.inJustDecodeBounds = false
      
      // Second pass: decode at reduced size
      return appContext.reactContext?.contentResolver?.openInputStream(uri)?.use { secondStream ->
        BitmapFactory.decodeStream(secondStream, null, options)
      }
    }
    // Reached only when the context or the first stream is unavailable.
    return null
  }
  
  /**
   * Load bitmap from file path with inSampleSize for memory-efficient downsampling.
   */
  private fun loadScaledBitmapFromFile(imagePath: String, maxSize: Int): Bitmap? {
    // First pass: get dimensions without loading full bitmap
    val options = BitmapFactory.Options().apply {
      inJustDecodeBounds = true
    }
    // For an unreadable file outWidth and outHeight stay -1, the sample size comes out as 1, and
    // the second decode returns null.
    BitmapFactory.decodeFile(imagePath, options)
    
    // Calculate sample size
    options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, maxSize)
    options.inJustDecodeBounds = false
    
    // Second pass: decode at reduced size
    return BitmapFactory.decodeFile(imagePath, options)
  }
  
  /**
   * Calculate the largest inSampleSize value that is a power of 2 and keeps
   * the larger dimension at least the requested target size.
   */
  private fun calculateInSampleSize(width: Int, height: Int, maxSize: Int): Int {
    // Example with 4000x3000 and 480: halves are 2000 and 1500, the loop doubles to 2, 4, 8 and
    // stops when 2000/8 = 250 and 1500/8 = 187 are both below 480, so the decode is about 500x375.
    var inSampleSize = 1
    
    // Images that fit within maxSize in both dimensions are decoded at full size.
    if (width > maxSize || height > maxSize) {
      val halfWidth = width / 2
      val halfHeight = height / 2
      
      // Starting at 1 and doubling keeps the result a power of two; the loop stops once both
      // halved dimensions divided by it drop below maxSize.
      while ((halfWidth / inSampleSize) >= maxSize || (halfHeight / inSampleSize) >= maxSize) {
        inSampleSize *= 2
      }
    }
    
    return inSampleSize
  }
}
