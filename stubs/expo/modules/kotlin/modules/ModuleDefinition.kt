// Stand-in for Expo's ModuleDefinition.
package expo.modules.kotlin.modules

/** Builds a module's functions and lifecycle calls into the definition the host reads. */
@Suppress("FunctionName")
inline fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
	ModuleDefinitionBuilder().apply(block).build()
