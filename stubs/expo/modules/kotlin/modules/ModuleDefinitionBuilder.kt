// Stand-in for Expo modules core's module definition DSL: Name and AsyncFunction with no or one
// argument. The host calls a function by name with arguments that are already of the declared
// types, since this stand-in converts nothing from JS values; a thrown exception reaches the caller.
package expo.modules.kotlin.modules

class ModuleDefinitionData(val name: String, private val asyncFunctions: Map<String, (List<Any?>) -> Any?>) {
  /**
   * Runs the body at once on the calling thread; Expo runs AsyncFunction bodies off the JS thread
   * and settles a promise.
   */
  fun call(function: String, vararg args: Any?): Any? =
    asyncFunctions.getValue(function)(args.toList())
}

class ModuleDefinitionBuilder {
  private var name = ""
  @PublishedApi internal val asyncFunctions = linkedMapOf<String, (List<Any?>) -> Any?>()

  fun Name(name: String) {
    this.name = name
  }

  fun AsyncFunction(name: String, body: () -> Any?) {
    asyncFunctions[name] = { body() }
  }

  inline fun <reified P0> AsyncFunction(name: String, crossinline body: (P0) -> Any?) {
    asyncFunctions[name] = { args -> body(args.single() as P0) }
  }

  fun build() = ModuleDefinitionData(name, asyncFunctions)
}
