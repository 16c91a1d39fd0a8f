// Stand-in for Expo modules core's Promise: records how a function settled it.
package expo.modules.kotlin

class Promise {
  var value: Any? = null
    private set
  var code: String? = null
    private set
  var message: String? = null
    private set

  fun resolve(value: Any?) {
    this.value = value
  }

  fun reject(code: String, message: String?, cause: Throwable?) {
    this.code = code
    this.message = message ?: cause?.message
  }
}
