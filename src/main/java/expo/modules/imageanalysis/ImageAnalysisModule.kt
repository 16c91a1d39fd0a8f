package expo.modules.imageanalysis

/**
 * Linear rescale with no clamping: x=2.5 gives 0.25, x=12 gives 1.2.
 */
fun mapToZeroOne(x: Float, min: Float = 0.0f, max: Float = 10.0f): Float {
    return (x - min) / (max - min)
}
