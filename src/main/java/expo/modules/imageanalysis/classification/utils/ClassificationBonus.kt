/*
 * Holds ClassificationUtil's verdict: a utility flag, an additive bonus and a score multiplier.
 */
package expo.modules.imageanalysis.classification.utils

internal data class ClassificationBonus(
  val isUtility: Boolean,
  val bonus: Float,
  val labelMultiplier: Float
)
