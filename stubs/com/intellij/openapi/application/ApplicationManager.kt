// Stand-in for the host IDE: the application, which holds the application-level services.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager

object ApplicationManager {
  private val application = ComponentManager()

  @JvmStatic
  fun getApplication(): ComponentManager = application
}
