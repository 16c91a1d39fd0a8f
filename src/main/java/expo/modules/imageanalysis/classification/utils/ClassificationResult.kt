/*
 * Pairs a label with its confidence as an Expo Record with @Field properties.
 */
package expo.modules.imageanalysis.classification.utils

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

data class ClassificationResult(
  @Field val label: String,
  @Field val confidence: Float
) : Record
