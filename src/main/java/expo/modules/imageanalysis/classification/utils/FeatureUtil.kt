/*
 * Packs a feature vector into bits, setting a bit when a value is above the vector's mean, most
 * significant bit first. It returns the bits as Base64 without line breaks.
 */
package expo.modules.imageanalysis.classification.utils

import android.util.Base64

internal object FeatureUtil {
  fun convertToBinaryBase64(features: FloatArray): String {
    val threshold = features.average().toFloat()
    val featureBinary = ByteArray(features.size / 8)

    for (i in features.indices) {
      if (features[i] > threshold) {
        val buffIndex = i / 8
        featureBinary[buffIndex] = (featureBinary[buffIndex].toInt() or (1 shl (7 - i % 8))).toByte()
      }
    }

    return Base64.encodeToString(featureBinary, Base64.NO_WRAP)
  }
}
