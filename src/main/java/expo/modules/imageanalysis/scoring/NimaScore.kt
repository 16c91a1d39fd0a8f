/*
 * Holds both model scores and each run's duration in milliseconds, as filled in by NimaHelper.
 */
package expo.modules.imageanalysis.scoring

internal data class NimaScore(
  val technicalScore: Float,
  val aestheticScore: Float,
  val performanceTechnical: Long,
  val performanceAesthetic: Long
)
