// Stand-in for the host IDE: each client session's current focus, which jumpTo moves; and the EDT manager.
package com.jetbrains.rdserver.ui

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.util.ui.EdtInvocationManager

class BackendUserFocusHost {
  @Volatile
  var focus: Any? = null

  fun jumpTo(location: Any) {
    focus = location
  }

  companion object {
    @JvmStatic
    fun getInstance(session: ClientProjectSession): BackendUserFocusHost = session.service()

    @JvmStatic
    fun getCurrentFocus(session: ClientProjectSession): Any? = getInstance(session).focus
  }
}

class RdServerEdtInvocationManager : EdtInvocationManager()
