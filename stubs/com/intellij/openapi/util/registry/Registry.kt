// Stand-in for the host IDE's registry: no key is set, so each read gives its default.
package com.intellij.openapi.util.registry

object Registry {
  @JvmStatic
  fun `is`(key: String, defaultValue: Boolean = false) = defaultValue
}
