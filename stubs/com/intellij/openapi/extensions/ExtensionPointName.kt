// Stand-in for the host IDE: an extension point; no other plug-in registers extensions here.
package com.intellij.openapi.extensions

class ExtensionPointName<T : Any>(val name: String) {
  private val extensions = emptyList<T>()

  fun <R : Any> computeSafeIfAny(processor: (T) -> R?): R? = extensions.firstNotNullOfOrNull(processor)
}
