// Stand-in for ML Kit's ImageLabelerOptions (ML Kit is not served): the confidence under which
// labels are dropped.
package com.google.mlkit.vision.label.defaults

class ImageLabelerOptions private constructor(val confidenceThreshold: Float) {
  class Builder {
    private var confidenceThreshold = 0.5f

    fun setConfidenceThreshold(confidenceThreshold: Float) = apply { this.confidenceThreshold = confidenceThreshold }

    fun build() = ImageLabelerOptions(confidenceThreshold)
  }
}
