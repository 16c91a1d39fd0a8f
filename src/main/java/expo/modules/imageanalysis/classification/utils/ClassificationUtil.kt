/*
 * Turns classifier output into a ClassificationBonus. Any utility label marks the image as utility
 * with no bonus. Otherwise the two top confidences set the bonus, and the first high-confidence
 * utility-like and human-like labels adjust the multiplier. The code expects results sorted by
 * descending confidence.
 */
package expo.modules.imageanalysis.classification.utils

internal object ClassificationUtil {
  val utilityLabels = listOf("Poster", "Paper", "Screenshot", "Comics", "Receipt")
  val possibleUtilityLabel = setOf("Mobile phone", "Tire", "Pattern", "Monochrome", "Fiction", "Insect", "Hand", "Nail", "Shoe", "Alcohol", "Wheel", "Train", "Asphalt", "Windshield", "Aerospace engineering", "Toy", "Crowd")
  val possibleHumanLabel = setOf("Hair", "Eyelash", "Glasses", "Sunglasses", "Smile", "Beard", "Moustache", "Selfie", "Baby", "Standing", "Cool", "Sitting")

  fun calculateClassificationBonus(classifierResult: List<ClassificationResult>): ClassificationBonus {
    if (classifierResult.isNotEmpty()) {
      for (classification in classifierResult) {
        if (utilityLabels.contains(classification.label)) return ClassificationBonus(isUtility = true, bonus = 0.0f, labelMultiplier = 1.0f)
      }

      val confidence: Float = classifierResult[0].confidence
      // A single result is paired with 0.5 in place of a second confidence.
      val secondConfidence: Float = classifierResult.getOrNull(1)?.confidence ?: 0.5f

      var maxUtilityMultiplier = 0.0f
      var maxHumanMultiplier = 0.0f
      for (classification in classifierResult) {
        // Stopping at the first result below 0.65 limits the scan to the leading results, given
        // descending order.
        if (classification.confidence < 0.65f) break

        if (maxUtilityMultiplier == 0.0f && possibleUtilityLabel.contains(classification.label)) {
          maxUtilityMultiplier = classification.confidence
        }
        if (maxHumanMultiplier == 0.0f && possibleHumanLabel.contains(classification.label)) {
          maxHumanMultiplier = classification.confidence
        }

        if (maxUtilityMultiplier > 0 && maxHumanMultiplier > 0) break
      }
      // For a utility-like confidence of 0.8 and a human-like confidence of 0.9, this gives 1 -
      // 0.12 + 0.072 = 0.952.
      val labelMultiplier = (1.0f * (1.0f - maxUtilityMultiplier * 0.15f)) + (1.0f * maxHumanMultiplier * 0.08f)
      // For top confidences of 0.9 and 0.7, the bonus is 1.6 / 4 = 0.4.
      return ClassificationBonus(isUtility = false, bonus = (confidence + secondConfidence) / 4, labelMultiplier = labelMultiplier)
    }
    // Empty input is treated as utility, with neutral values.
    return ClassificationBonus(isUtility = true, bonus = 0.0f, labelMultiplier = 1.0f)
  }
}
