/*
 * Pairs the base64 feature hash with the feature model's run time in milliseconds.
 */
package expo.modules.imageanalysis.classification

data class FeatureResult(
  val featureHash: String,
  val performanceFeature: Long
)
