// Stand-in for Expo modules core's Coroutine: makes an AsyncFunction a suspend function whose
// result resolves the call's Promise.
package expo.modules.kotlin.functions

import expo.modules.kotlin.modules.AsyncFunctionBuilder

@Suppress("UNCHECKED_CAST")
infix fun <P0, R> AsyncFunctionBuilder.Coroutine(body: suspend (P0) -> R) {
  // Runs inside call's runBlocking, not on Expo's own coroutine scope.
  builder.functions[name] = { args, promise -> promise.resolve(body(args[0] as P0)) }
}
