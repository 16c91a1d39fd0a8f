/*
 * This record is returned to JavaScript for each photo. isUtility carries the combined negative
 * flag, and both debug strings are mutable so text can be appended.
 */
package expo.modules.imageanalysis

import expo.modules.imageanalysis.classification.utils.ClassificationResult
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

data class ImageAnalysisResult(
    @Field val uri: String,
    @Field val classification: List<ClassificationResult>? = null,
    @Field val score: Float,
    @Field val isUtility: Boolean,
    @Field val exif: Int,
    @Field val featureHash: String? = null,

    @Field var debug1: String? = null,
    @Field var debug2: String? = null,

) : Record
