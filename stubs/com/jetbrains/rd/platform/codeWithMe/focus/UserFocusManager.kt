// Stand-in for the host IDE: the focus highlighted for the local user.
package com.jetbrains.rd.platform.codeWithMe.focus

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

class UserFocusManager {
  @Volatile
  var highlighted: Any? = null
    private set

  fun highlightFocus(location: Any) {
    highlighted = location
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): UserFocusManager = project.service()
  }
}
