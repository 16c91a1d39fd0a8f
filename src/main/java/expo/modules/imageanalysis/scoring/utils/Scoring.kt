/*
 * Singleton offering predictScore, which takes seven Double analysis inputs and returns one
 * Double; it holds no state between calls.
 */
package expo.modules.imageanalysis.scoring.utils

object Scoring {
    fun predictScore(
        faceRecognition: Double,
        ageOrGender: Double,
        faceEmotion: Double,
        foodRecognition: Double,
        poseDetection: Double,
        forbidden: Double,
        clarity: Double,
    ) : Double
    {
        return 1.0;
    }

}
