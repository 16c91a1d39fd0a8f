/*
 * Scores photos for the JavaScript side. Each photo is loaded as a scaled, rotated bitmap, run
 * through ML Kit labeling and three TensorFlow Lite interpreters in parallel, and the outputs are
 * combined into a 0-to-1 score plus a negative flag with reasons. The exported analyze function
 * runs two IO producers that send (index, ImageData) pairs through a bounded channel to one
 * consumer on the default dispatcher. The consumer calls analyze, then calculatingResult, stores
 * the result at the photo's index and recycles the bitmap. A semaphore lets only one batch run at
 * a time.
 */
package expo.modules.imageanalysis

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.google.mlkit.vision.label.ImageLabeler
import com.google.mlkit.vision.label.ImageLabeling
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions
import expo.modules.imageanalysis.classification.FeatureHelper
import expo.modules.imageanalysis.classification.MLKit
import expo.modules.imageanalysis.classification.utils.ClassificationResult
import expo.modules.imageanalysis.classification.utils.ClassificationUtil
import expo.modules.imageanalysis.scoring.NimaHelper
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.support.common.FileUtil
import org.tensorflow.lite.support.common.ops.NormalizeOp
import org.tensorflow.lite.support.image.ImageProcessor
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.support.image.ops.ResizeOp
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer

/**
 * Linearly rescales x so that min maps to 0 and max maps to 1, without clamping. With the
 * defaults, 7 gives 0.7 and 12 gives 1.2. Equal min and max divide by zero, which for floats
 * yields Infinity or NaN rather than an exception.
 */
fun mapToZeroOne(x: Float, min: Float = 0.0f, max: Float = 10.0f): Float {
    return (x - min) / (max - min)
}

class ImageAnalysisModule() : Module() {
    /**
     * This is read on each access and throws ReactContextLost once the React context is gone, so
     * the lazy models and bitmap loading fail at that point.
     */
    val context: Context
        get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

    /**
     * The semaphore has one permit, so a second analyze call from JavaScript suspends until the
     * current batch has returned its results.
     */
    private val singleCallSemaphore = Semaphore(1)

    /**
     * The labeler is built once, on first use. ML Kit drops labels below 0.5 confidence, so the
     * classification list may be empty.
     */
    private val imageLabeling: ImageLabeler by lazy {
        val labelerOptions =
            ImageLabelerOptions.Builder()
                .setConfidenceThreshold(0.5f)
                .build()

        ImageLabeling.getClient(labelerOptions)
    }

    /**
     * The thread count is a quarter of the cores, clamped to 1..12 first and kept at least 1. So 8
     * cores give 2 threads, 2 cores give 1 and 16 cores give 3, and there are never more than 3
     * threads. The model is memory-mapped from the app assets and its tensors are allocated before
     * the first run. The default synchronized lazy mode creates the interpreter only once, even
     * when it is first touched from parallel async tasks.
     */
    private val technicalModel: Interpreter by lazy {
        val cores = Runtime.getRuntime().availableProcessors()
        val safeCores = cores.coerceIn(1, 12)
        val threads = (safeCores / 4).coerceAtLeast(1)

        val technicalModelBuffer = FileUtil.loadMappedFile(context, "technical_model.tflite")
        val options = Interpreter.Options()
        options.setNumThreads(threads)

        val interpreter = Interpreter(technicalModelBuffer, options)
        interpreter.allocateTensors()

        interpreter
    }

    /**
     * This uses the same thread rule and setup as technicalModel, with the aesthetic model asset.
     */
    private val aestheticModel: Interpreter by lazy {
        val cores = Runtime.getRuntime().availableProcessors()
        val safeCores = cores.coerceIn(1, 12)
        val threads = (safeCores / 4).coerceAtLeast(1)

        val aestheticModelBuffer = FileUtil.loadMappedFile(context, "aesthetic_model.tflite")
        val options = Interpreter.Options()
        options.setNumThreads(threads)

        val interpreter = Interpreter(aestheticModelBuffer, options)
        interpreter.allocateTensors()

        interpreter
    }

    /**
     * This uses the same setup as the other two interpreters. Its output is read into the 1x1280
     * buffer built in definition.
     */
    private val featuresModel: Interpreter by lazy {
        val cores = Runtime.getRuntime().availableProcessors()
        val safeCores = cores.coerceIn(1, 12)
        val threads = (safeCores / 4).coerceAtLeast(1)

        val featuresModelBuffer = FileUtil.loadMappedFile(context, "efficientnet_lite4_features.tflite")
        val options = Interpreter.Options()
        options.setNumThreads(threads)

        val interpreter = Interpreter(featuresModelBuffer, options)
        interpreter.allocateTensors()

        interpreter
    }

    /**
     * Runs one bitmap through all three analyses concurrently and gathers their outputs and
     * timings. The processors, tensor images and output buffers passed in are overwritten on every
     * call, so two calls must not share them at the same time.
     */
    suspend fun analyze(
        scaledAndRotatedBitmap: Bitmap,
        featuresImageProcessor: ImageProcessor,
        featuresOutput: TensorBuffer,
        featuresTensorImage: TensorImage,
        nimaImageProcessor: ImageProcessor,
        nimaOutput: TensorBuffer,
        nimaTensorImage: TensorImage,
    ) = withContext(Dispatchers.Default) {
        val results = AnalyzeResults()

        val performanceStart = System.nanoTime()
        // Both inputs are preprocessed here, before any async task starts. The NIMA path resizes
        // to 224x224 and normalizes, while the features path only resizes to 300x300.
        nimaTensorImage.load(scaledAndRotatedBitmap)
        val nimaNormalizedImage = nimaImageProcessor.process(nimaTensorImage)

        featuresTensorImage.load(scaledAndRotatedBitmap)
        val featureNormalizedImage = featuresImageProcessor.process(featuresTensorImage)

        // The three tasks run as children of this withContext scope. If one throws, the scope
        // cancels the others and the exception reaches the consumer's catch.
        val mlKitAsync =
            async {
                MLKit.runClassification(
                    scaledAndRotatedBitmap,
                    imageLabeling,
                )
            }

        val nimaAsync =
            async {
                NimaHelper.run(
                    technicalModel = technicalModel,
                    aestheticModel = aestheticModel,
                    processedImage = nimaNormalizedImage,
                    output = nimaOutput,
                )
            }

        val featureAsync =
            async {
                FeatureHelper.run(featuresModel, featureNormalizedImage, featuresOutput)
            }

        // The results are awaited in a fixed order, but the total wait is set by the slowest task,
        // not by this order.
        val (classification, classificationPerformance) = mlKitAsync.await()
        results.classification = classification
        results.classificationPerformance = classificationPerformance

        val (technical, aesthetic, technicalPerformance, aestheticPerformance) = nimaAsync.await()
        val (feature, featurePerformance) = featureAsync.await()

        results.featureHash = feature
        results.featurePerformance = featurePerformance

        results.technicalScore = technical
        results.technicalPerformance = technicalPerformance

        results.aestheticScore = aesthetic
        results.aestheticPerformance = aestheticPerformance

        // This is the elapsed time in milliseconds. The delay below adds half of it again, so a
        // 200 ms analysis returns after about 300 ms.
        val wait = (System.nanoTime() - performanceStart) / 1_000_000

        delay(wait / 2)

        results
    }

    /**
     * Combines model scores and the label bonus into the returned record. rawScore is aesthetic
     * plus bonus plus a third of technical, then scaled by the label multiplier. For example,
     * aesthetic 5, bonus 0.5, technical 6 and multiplier 1 give 7.5, which maps over 2..12 to
     * 0.55. Final scores outside 2..12 fall below 0 or above 1.
     */
    fun calculatingResult(
        imageData: ImageData,
        analyzeResults: AnalyzeResults,
    ): ImageAnalysisResult {
        val classificationBonus = ClassificationUtil.calculateClassificationBonus(analyzeResults.classification)

        val rawScore = analyzeResults.aestheticScore + classificationBonus.bonus + analyzeResults.technicalScore / 3f
        val finalScore = rawScore * classificationBonus.labelMultiplier

        val scoreMappedToZeroOne = mapToZeroOne(finalScore, 2F, 12F)
        // Files below 4 megapixels or with an invalid path are marked negative
        val negative = imageData.resolution / 1_000_000 < 4 || !ImageAnalysisUtil.validateFilePath(imageData.filePath)

        // This is truncated integer megapixels: 3,999,999 pixels gives 3, which counts as under 4
        // in the check above.
        val resolution = imageData.resolution / 1_000_000

        // "negative" only covers file checks. "isNegative" is the flag returned, and it also includes
        // the label and score checks. Each failing check appends its reason to negativeReasons.
        var isNegative = false

        var negativeReasons = if (negative) {
            isNegative = true
            "File \n"
        } else {
            ""
        }

        // Only the first label's confidence is checked. An empty list, which can happen because
        // the labeler drops labels under 0.5, also fails the label check.
        if (analyzeResults.classification.isEmpty()) {
            isNegative = true
            negativeReasons += "Label conf \n"
        } else if (analyzeResults.classification[0].confidence < 0.65) {
            isNegative = true
            negativeReasons += "Label conf \n"
        }
        // Technical below 4 and aesthetic below 4.3 each append their own reason, so several
        // reasons can accumulate for one image.
        if (analyzeResults.technicalScore < 4) {
            isNegative = true
            negativeReasons += "Technical \n"
        }
        if (analyzeResults.aestheticScore < 4.3) {
            isNegative = true
            negativeReasons += "Esthetic \n"
        }
        // The bonus's isUtility is only one input here. The returned isUtility field carries
        // isNegative, which is true if any check failed.
        if (classificationBonus.isUtility) {
            isNegative = true
            negativeReasons += "Label mean \n"
        }

        // Builds a human-readable breakdown that is returned as debug1. String.format uses the
        // default locale, so the decimal separator may be a comma.
        val debugOneStr = "calc: " + String.format("%.3f", finalScore) + "\n" +
                "res: " + resolution + "\n" +
            "class: \n" +
                "   b-> " + String.format("%.2f", classificationBonus.bonus) + "\n" +
                "   m-> " + String.format("%.2f", classificationBonus.labelMultiplier) + "\n" +
                "   p-> " + analyzeResults.classificationPerformance + "\n" +
            "feature: \n" +
                "   p-> " + analyzeResults.featurePerformance + "\n" +
            "nima: \n" +
                "   e-> " + String.format("%.2f", analyzeResults.aestheticScore) + "\n" +
                "   t-> " + String.format("%.2f", analyzeResults.technicalScore) + "\n" +
                "   p-> " + analyzeResults.aestheticPerformance + " " + analyzeResults.technicalPerformance

        Log.i("ImageAnalysis", "SCORE: $scoreMappedToZeroOne ($finalScore)\nFILE: (resolution: $resolution)\nCLASSIFICATION: (bonus: ${classificationBonus.bonus}, multiplier: ${classificationBonus.labelMultiplier})  NIMA: (est: ${analyzeResults.aestheticScore}, tech: ${analyzeResults.technicalScore})  \n classification: ${analyzeResults.classification.map { "${it.label}: ${String.format("%.2f", it.confidence)} \n"}}")

        // Orientation goes into exif and the reasons string into debug2, which is empty when every
        // check passed.
        return ImageAnalysisResult(
            uri = imageData.uri,
            classification = analyzeResults.classification,
            score = scoreMappedToZeroOne,
            isUtility = isNegative,
            exif = imageData.orientation,
            featureHash = analyzeResults.featureHash,
            debug1 = debugOneStr,
            debug2 = negativeReasons,
        )
    }

    /**
     * A mutable holder that analyze fills field by field. The defaults appear only if a field is
     * never set.
     */
    data class AnalyzeResults(
        var classification: List<ClassificationResult> = listOf(),
        var classificationPerformance: Long = 0L,
        var featureHash: String = "",
        var featurePerformance: Long = 0L,
        var technicalScore: Float = 0f,
        var technicalPerformance: Long = 0L,
        var aestheticScore: Float = 0f,
        var aestheticPerformance: Long = 0L
    )

    override fun definition() =
        ModuleDefinition {
            /**
             * This is the name under which JavaScript finds the module.
             */
            Name("ImageAnalysis")

            // Defines an asynchronous function that runs image analysis on a list of photos.
            AsyncFunction("analyze") Coroutine { photos: List<PhotoInput> ->
                singleCallSemaphore.withPermit {
                    // BATCHING: channel that emits (index, ImageData). Buffer size controls how many
                    // prepared images are allowed to queue up waiting for analysis.
                    coroutineScope {
                        // With capacity 16, producers suspend in send once 16 prepared bitmaps are
                        // waiting. They resume only as the consumer catches up, which caps how
                        // many decoded bitmaps wait in the queue.
                        val channel = Channel<Pair<Int, ImageData>>(16)

                        // A shared cursor for both producers. getAndIncrement hands each photo
                        // index to exactly one producer.
                        val idx = AtomicInteger(0)

                        // Every input position starts with a placeholder (empty uri, score 0.1).
                        // Photos that fail to load or analyze keep it. The list stays in input
                        // order because the consumer writes by index.
                        val results = MutableList(photos.size) { _ ->
                            ImageAnalysisResult("", null, 0.1f, false, 0)
                        }

                        // There is a single consumer. The processors and buffers built below are
                        // reused for every image, which relies on images being handled one at a
                        // time.
                        val analyzeJob =
                            launch(Dispatchers.Default) {
                                // Pre cache objects
                                val featuresImageProcessor =
                                    ImageProcessor
                                        .Builder()
                                        .add(ResizeOp(300, 300, ResizeOp.ResizeMethod.BILINEAR))
                                        .build()

                                // These are fixed output shapes: 1x1280 for features and 1x10 for
                                // the NIMA model.
                                val featuresOutput = TensorBuffer.createFixedSize(intArrayOf(1, 1280), DataType.FLOAT32)
                                val featuresTensorImage = TensorImage(DataType.UINT8)

                                // Mean and stddev of 127.5 map pixel 0 to -1 and pixel 255 to 1.
                                val nimaImageProcessor = ImageProcessor
                                    .Builder()
                                    .add(ResizeOp(224, 224, ResizeOp.ResizeMethod.BILINEAR))
                                    .add(NormalizeOp(127.5f, 127.5f))
                                    .build()

                                val nimaOutput = TensorBuffer.createFixedSize(intArrayOf(1, 10), DataType.FLOAT32)
                                val nimaTensorImage = TensorImage(DataType.FLOAT32)

                                // Consumer receives Pair(index, ImageData)
                                for ((index, scaledAndRotatedImage) in channel) {
                                    // An exception for one image leaves its placeholder and the
                                    // loop moves on. The finally block recycles the bitmap whether
                                    // or not analysis succeeded, since nothing uses it after this
                                    // iteration.
                                    try {
                                        val start = System.nanoTime()

                                        val analyzeResults = analyze(
                                            scaledAndRotatedImage.scaledAndRotatedBitmap,
                                            featuresImageProcessor,
                                            featuresOutput,
                                            featuresTensorImage,
                                            nimaImageProcessor,
                                            nimaOutput,
                                            nimaTensorImage,
                                        )

                                        val calculationStart = System.nanoTime()
                                        val analyzeResult = calculatingResult(scaledAndRotatedImage, analyzeResults)
                                        val calculation = (System.nanoTime() - calculationStart) / 1_000_000

                                        val all = (System.nanoTime() - start) / 1_000_000

                                        // This is a second suspend, half of this image's elapsed
                                        // milliseconds, on top of the one inside analyze.
                                        delay(all / 2)

                                        Log.d("ImageAnalysis", "Performance: " +
                                                "\n   all: ${all + all / 2 + scaledAndRotatedImage.performance + 10f}" +
                                                "\n   create bitmap: ${scaledAndRotatedImage.performance}" +
                                                " \n   calculating: $calculation" +
                                                " \n   labeling: ${analyzeResults.classificationPerformance}" +
                                                " \n   nima aesthetic: ${analyzeResults.aestheticPerformance}" +
                                                " \n   nima tech: ${analyzeResults.technicalPerformance}" +
                                                " \n   features: ${analyzeResults.featurePerformance}")

                                        // debug1 is a var on the result so this perf figure can be
                                        // appended after the record is built.
                                        analyzeResult.debug1 += "\nperf: ${all + all / 2 + scaledAndRotatedImage.performance + 10f}"

                                        // Only this coroutine writes to the list, and each image
                                        // writes only its own slot.
                                        results[index] = analyzeResult
                                    } catch (e: Exception) {
                                        // Keep consumer alive on errors
                                    } finally {
                                        if (!scaledAndRotatedImage.scaledAndRotatedBitmap.isRecycled) {
                                            scaledAndRotatedImage.scaledAndRotatedBitmap.recycle()
                                        }
                                    }
                                }
                            }

                        // Two loaders on the IO dispatcher each claim the next unclaimed index
                        // until the list is exhausted. This lets loading overlap with analysis.
                        val producers =
                            List(2) {
                                launch(Dispatchers.IO) {
                                    while (true) {
                                        val i = idx.getAndIncrement()
                                        if (i >= photos.size) break
                                        val (uri, orientation) = photos[i]

                                        try {
                                            // A decode failure, or a send on a closed channel, is
                                            // caught and that index is skipped, so it keeps its
                                            // placeholder.
                                            val scaledAndRotatedImage = ImageUtil.getScaledAndRotatedBitmap(context, uri, orientation)
                                            channel.send(Pair(i, scaledAndRotatedImage))

                                            delay(10L)
                                        } catch (e: Exception) {
                                            // Could not load image. Skip.
                                        }
                                    }
                                }
                            }

                        // Wait all producers finish
                        producers.joinAll()

                        // Close channel to let consumer finish remaining items
                        channel.close()
                        // The order matters. Producers finish first, so no send hits a closed
                        // channel. The close then ends the consumer's loop once the buffer is
                        // drained. Without the close, this join would never return.
                        analyzeJob.join()

                        // The list has one entry per input photo, in input order. An empty input
                        // returns an empty list without analyzing anything.
                        results
                    }
                }
            }
        }
}
