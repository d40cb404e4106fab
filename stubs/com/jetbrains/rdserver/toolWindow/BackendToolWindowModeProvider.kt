// Stand-in for the host IDE: which tool windows guests can't use.
package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.client.ClientProjectSession
import java.util.concurrent.CopyOnWriteArraySet

enum class BackendToolWindowMode {
  SUPPORTED, UNSUPPORTED;

  val isUnsupported: Boolean
    get() = this == UNSUPPORTED
}

object BackendToolWindowModeProvider {
  val unsupportedIds = CopyOnWriteArraySet<String>()

  @JvmStatic
  fun getBackendToolWindowMode(id: String, session: ClientProjectSession) =
    if (id in unsupportedIds) BackendToolWindowMode.UNSUPPORTED else BackendToolWindowMode.SUPPORTED
}
