// Stand-in for the host IDE: information on the running build, a release build.
package com.intellij.openapi.application.impl

class ApplicationInfoImpl {
  /**
   * Fixed false; the platform reads it from the build.
   */
  val isEAP = false

  companion object {
    @JvmStatic
    fun getShadowInstance() = ApplicationInfoImpl()
  }
}
