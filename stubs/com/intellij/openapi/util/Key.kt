// Stand-in for the host IDE: a typed key for user data and client properties.
package com.intellij.openapi.util

class Key<T>(val name: String) {
  companion object {
    @JvmStatic
    fun <T> create(name: String) = Key<T>(name)
  }
}
