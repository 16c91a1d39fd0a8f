/*
 * Checks the scoring rules one at a time: the classification bonus, calculatingResult's score and
 * utility reasons, feature-bit packing, the NIMA score, ImageUtil's sampling, orientation and
 * normalising, and the forbidden-path filter. Most cases start from good defaults and change one
 * input, so each expected reason or number can be traced on its own.
 */
package expo.modules.imageanalysis

import android.graphics.Bitmap
import android.util.Base64
import expo.modules.imageanalysis.classification.utils.ClassificationBonus
import expo.modules.imageanalysis.classification.utils.ClassificationResult
import expo.modules.imageanalysis.classification.utils.ClassificationUtil
import expo.modules.imageanalysis.classification.utils.FeatureUtil
import expo.modules.imageanalysis.scoring.NimaHelper
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageAnalysisRulesTest {
  @get:Rule val folder = TemporaryFolder()

  private fun labels(vararg pairs: Pair<String, Float>) = pairs.map { ClassificationResult(it.first, it.second) }

  @Test
  fun classificationBonusRules() {
    val utility = ClassificationBonus(isUtility = true, bonus = 0f, labelMultiplier = 1f)
    // A Receipt label makes the bonus a utility one even at 0.1 confidence and behind a strong Dog
    // label; an empty list gives the same.
    assertEquals(utility, ClassificationUtil.calculateClassificationBonus(labels("Dog" to 0.9f, "Receipt" to 0.1f)))
    assertEquals(utility, ClassificationUtil.calculateClassificationBonus(emptyList()))

    val both = ClassificationUtil.calculateClassificationBonus(labels("Toy" to 0.8f, "Smile" to 0.7f))
    assertFalse(both.isUtility)
    assertEquals((0.8f + 0.7f) / 4, both.bonus, 1e-6f)
    // Toy lowers the multiplier by 0.8 × 0.15 = 0.12 and Smile raises it by 0.7 × 0.08 = 0.056,
    // giving 0.936; the bonus is (0.8 + 0.7) / 4 = 0.375.
    assertEquals(1f - 0.8f * 0.15f + 0.7f * 0.08f, both.labelMultiplier, 1e-6f)

    // The search stops at the first label under 0.65, so the later "Toy" doesn't count.
    val stopped = ClassificationUtil.calculateClassificationBonus(labels("Dog" to 0.9f, "Cat" to 0.6f, "Toy" to 0.9f))
    // The bonus still takes the first two confidences, (0.9 + 0.6) / 4 = 0.375, while the
    // multiplier stays 1.
    assertEquals((0.9f + 0.6f) / 4, stopped.bonus, 1e-6f)
    assertEquals(1f, stopped.labelMultiplier, 1e-6f)
  }

  /**
   * The defaults make a photo that passes every rule: 4,000,000 pixels, a Camera path, one
   * confident Dog label, technical 6 and aesthetic 5. Each case below moves one of them.
   */
  private fun result(
    resolution: Int = 4_000_000,
    path: String = "Camera/a.jpg",
    classification: List<ClassificationResult> = labels("Dog" to 0.9f),
    technical: Float = 6f,
    aesthetic: Float = 5f,
  ) = ImageAnalysisModule().calculatingResult(
    ImageData("uri", path, 6, resolution, 0f, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)),
    ImageAnalysisModule.AnalyzeResults(classification, featureHash = "hash", technicalScore = technical, aestheticScore = aesthetic),
  )

  @Test
  fun calculatingResultScoresAndGivesEachNegativeReason() {
    val good = result()
    // The expected score is (aesthetic + bonus + technical / 3 - 2) / 10 = (5 + 0.35 + 2 - 2) / 10
    // = 0.535, where a lone Dog 0.9 gives the bonus (0.9 + 0.5) / 4 = 0.35; debug1 is copied from
    // the result, so it goes unchecked.
    assertEquals(ImageAnalysisResult("uri", labels("Dog" to 0.9f), (5f + 0.35f + 2f - 2f) / 10f, false, 6, "hash", good.debug1, ""), good)
    // Smile scales the sum before the 2 is taken off: (5 + 0.325 + 2) × 1.064 ≈ 7.794, so the
    // score is (7.794 - 2) / 10 ≈ 0.579.
    assertEquals((((5f + (0.8f + 0.5f) / 4 + 2f) * (1f + 0.8f * 0.08f)) - 2f) / 10f, result(classification = labels("Smile" to 0.8f)).score, 1e-6f)

    // Each entry breaks one rule. 3,999,999 is one pixel under the floor, Download is a forbidden
    // folder, and 0.6 is under the 0.65 confidence mark. Technical 3.9 and aesthetic 4.2 fail
    // where 6 and 5 pass, and Poster alone brings Label mean. The empty list breaks two rules and
    // so gives both label reasons.
    val reasons = mapOf(
      result(resolution = 3_999_999) to "File \n",
      result(path = "Download/a.jpg") to "File \n",
      result(classification = labels("Dog" to 0.6f)) to "Label conf \n",
      result(classification = emptyList()) to "Label conf \nLabel mean \n",
      result(technical = 3.9f) to "Technical \n",
      result(aesthetic = 4.2f) to "Esthetic \n",
      result(classification = labels("Poster" to 0.9f)) to "Label mean \n",
    )
    // Any single failed rule is enough to mark the photo as utility.
    reasons.forEach { (result, reason) ->
      assertTrue(result.isUtility)
      assertEquals(reason, result.debug2)
    }
  }

  @Test
  fun featureBitsPackMostSignificantFirstAboveTheMean() {
    // Three ones among sixteen values give a mean of 3/16 = 0.1875, so only bits 0, 7 and 9 are
    // set.
    val features = FloatArray(16).apply { this[0] = 1f; this[7] = 1f; this[9] = 1f }
    val bytes = Base64.decode(FeatureUtil.convertToBinaryBase64(features), Base64.NO_WRAP)
    // Bits fill each byte from its top: bits 0 and 7 make 0x80 + 0x01 = 0x81, and bit 9, the
    // second bit of byte 1, makes 0x40.
    assertEquals(listOf(0x81, 0x40), bytes.map { it.toInt() and 0xFF })
  }

  @Test
  fun nimaScoreIsTheWeightedMeanOfTheTenBuckets() {
    // The same interpreter serves as both the technical and the aesthetic model, and one output
    // buffer is reused for both runs.
    val model = Interpreter(ByteBuffer.allocate(1), Interpreter.Options())
    val output = TensorBuffer.createFixedSize(intArrayOf(1, 10), DataType.FLOAT32)
    // The stand-in model puts all probability in the bucket whose run of input bytes is not zero.
    val lastBucket = TensorImage(DataType.UINT8).apply { load(IntArray(30) { if (it >= 27) 255 else 0 }, intArrayOf(1, 10, 3)) }
    val uniform = TensorImage(DataType.UINT8).apply { load(IntArray(30) { 255 }, intArrayOf(1, 10, 3)) }

    // With all weight on bucket 10, the weighted mean of scores 1 to 10 is 10.
    assertEquals(10f, NimaHelper.run(model, model, lastBucket, output).aestheticScore, 1e-5f)
    // An even spread gives (1 + 2 + … + 10) / 10 = 5.5.
    assertEquals(5.5f, NimaHelper.run(model, model, uniform, output).technicalScore, 1e-5f)
  }

  @Test
  fun imageUtilSamplesDownAndTurnsByExif() {
    val context = RuntimeEnvironment.getApplication()
    // A 2048×1024 photo comes back halved to 1024×512, while resolution keeps the full 2,097,152
    // pixels.
    val large = ImageUtil.getScaledAndRotatedBitmap(context, writePhoto(folder.newFile("l.jpg"), 2048, 1024).path, 1)
    assertEquals(listOf(1024, 512, 2048 * 1024), listOf(large.scaledAndRotatedBitmap.width, large.scaledAndRotatedBitmap.height, large.resolution))

    val turned = writePhoto(folder.newFile("t.jpg"), 200, 100, orientation = 6).path
    // Orientation 0 means the EXIF tag decides: tag 6 turns the 200×100 photo into 100×200, and 6
    // is reported back.
    val fromExif = ImageUtil.getScaledAndRotatedBitmap(context, turned, 0)
    assertEquals(listOf(100, 200, 6), listOf(fromExif.scaledAndRotatedBitmap.width, fromExif.scaledAndRotatedBitmap.height, fromExif.orientation))
    // A nonzero orientation wins over the EXIF tag: 1 leaves the pixels unturned and is what gets
    // reported.
    val hinted = ImageUtil.getScaledAndRotatedBitmap(context, turned, 1)
    assertEquals(listOf(200, 100, 1), listOf(hinted.scaledAndRotatedBitmap.width, hinted.scaledAndRotatedBitmap.height, hinted.orientation))
  }

  @Test
  fun imageUtilNormalizesIntoZeroToOne() {
    // normalize maps 10…20 onto 0…1, so 15 gives 0.5, and values outside the range are clamped to
    // its ends.
    assertEquals(listOf(0.5, 0.0, 1.0), listOf(15.0, 5.0, 25.0).map { ImageUtil.normalize(it, 10.0, 20.0) })
  }

  @Test
  fun validateFilePathRefusesForbiddenWordsAnywhereInAnyCase() {
    // Camera passes; Screenshots, twitter and Downloads are refused whatever their case and
    // wherever they sit in the path.
    assertTrue(ImageAnalysisUtil.validateFilePath("Camera/IMG_1.jpg"))
    assertFalse(ImageAnalysisUtil.validateFilePath("Screenshots/a.jpg"))
    assertFalse(ImageAnalysisUtil.validateFilePath("twitter/a.jpg"))
    assertFalse(ImageAnalysisUtil.validateFilePath("Pictures/Downloads/a.jpg"))
  }
}
