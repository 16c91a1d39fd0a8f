/*
 * Rejects file paths that contain any listed word, matched case-insensitively anywhere in the
 * path. A path with "/DCIM/Screenshots/" or "/download/" fails, while "/DCIM/Camera/" passes.
 */
package expo.modules.imageanalysis

import kotlin.text.Regex
import kotlin.text.RegexOption

object ImageAnalysisUtil {


  val forbiddenPathWords = setOf(
    "Screenshot",
    "Screenshots",
    "facebook",
    "tmp",
    "Twitter",
    "Documents",
    "Download",
    "whatsapp",
    "WhatsApp",
    "telegram",
  )

  val forbiddenRegex = forbiddenPathWords.joinToString("|") { Regex.escape(it) }.toRegex(RegexOption.IGNORE_CASE)

  fun validateFilePath(filePath: String): Boolean {

    forbiddenPathWords.forEach {
      if (forbiddenRegex.containsMatchIn(filePath)) return false
    }

    return true
  }

}
