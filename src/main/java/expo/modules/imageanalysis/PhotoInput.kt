/*
 * Expo record that carries an image URI string and an orientation integer from JavaScript.
 */
package expo.modules.imageanalysis

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

data class PhotoInput(@Field val uri: String, @Field val orientation: Int) : Record
