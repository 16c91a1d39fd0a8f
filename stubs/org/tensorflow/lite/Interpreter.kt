// Stand-in for TensorFlow Lite's Interpreter (its runtime is Android native code and can't run
// here). It does not execute the model: output value j is the mean of the j-th of N equal runs
// of the input's bytes, read unsigned, scaled so that the N values sum to 1 (N = output floats).
package org.tensorflow.lite

import java.nio.ByteBuffer

class Interpreter(model: ByteBuffer, options: Options) {
  class Options {
    /**
     * Ignores the count, which TensorFlow Lite uses as its number of threads.
     */
    fun setNumThreads(numThreads: Int) = this
  }

  /**
   * Empty in this stub, while TensorFlow Lite allocates the tensor buffers.
   */
  fun allocateTensors() {}

  fun run(input: Any, output: Any) {
    val bytes = input as ByteBuffer
    val out = output as ByteBuffer
    val count = out.remaining() / 4
    val runLength = bytes.remaining() / count
    val means = DoubleArray(count) { j ->
      var sum = 0.0
      for (k in 0 until runLength) sum += bytes.get(bytes.position() + j * runLength + k).toInt() and 0xFF
      sum / runLength
    }
    val total = means.sum()
    for (j in 0 until count) out.putFloat(out.position() + j * 4, (if (total > 0) means[j] / total else 1.0 / count).toFloat())
  }
}
