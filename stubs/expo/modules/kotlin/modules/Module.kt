// Stand-in for Expo modules core's Module and ModuleDefinition (the host that calls a module's
// functions by name, as JavaScript would): each function is kept under its name and run with
// the caller's arguments; its result, or the Promise it is handed, settles the call's Promise.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import kotlinx.coroutines.runBlocking

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(val name: String, val functions: Map<String, suspend (List<Any?>, Promise) -> Unit>) {
  /** Runs the function [name] with [args] and returns its Promise. */
  fun call(name: String, vararg args: Any?): Promise {
    val function = functions[name] ?: throw IllegalArgumentException("No function $name in module ${this.name}")
    val promise = Promise()
    // Blocks until the body returns, unlike Expo, where async calls don't block the caller.
    runBlocking {
      try {
        function(args.toList(), promise)
      } catch (e: Exception) {
        promise.reject("ERR_FUNCTION_CALL", e.message, e)
      }
    }
    return promise
  }
}

class AsyncFunctionBuilder(val builder: ModuleDefinitionBuilder, val name: String)

class ModuleDefinitionBuilder {
  var name = ""
  val functions = mutableMapOf<String, suspend (List<Any?>, Promise) -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  fun AsyncFunction(name: String) = AsyncFunctionBuilder(this, name)

  @Suppress("UNCHECKED_CAST")
  fun <P0> AsyncFunction(name: String, body: (P0, Promise) -> Unit) {
    // Casts are unchecked: a wrong or missing argument fails inside the call, unlike Expo, which
    // converts and counts arguments first.
    functions[name] = { args, promise -> body(args[0] as P0, promise) }
  }

  @Suppress("UNCHECKED_CAST")
  fun <P0, P1> AsyncFunction(name: String, body: (P0, P1, Promise) -> Unit) {
    functions[name] = { args, promise -> body(args[0] as P0, args[1] as P1, promise) }
  }
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData {
  val builder = ModuleDefinitionBuilder().apply(block)
  return ModuleDefinitionData(builder.name, builder.functions)
}
