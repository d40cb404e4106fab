// Stand-in for the host IDE's tool windows: each with a Swing decorator whose header component can be set;
// showing one publishes toolWindowShown on the project's bus.
package com.intellij.openapi.wm

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.ui.content.ContentManager
import java.util.concurrent.ConcurrentHashMap

interface ToolWindow {
  fun getId(): String

  fun getContentManagerIfCreated(): ContentManager?

  fun show()
}

class ToolWindowManager(private val project: Project) {
  private val toolWindows = ConcurrentHashMap<String, ToolWindowEx>()

  val toolWindowIds: Array<String>
    get() = toolWindows.keys.toTypedArray()

  fun getToolWindow(id: String): ToolWindow? = toolWindows[id]

  /**
   * A repeated id silently replaces the old window; the platform refuses to register an id twice.
   */
  fun registerToolWindow(id: String, contentCreated: Boolean): ToolWindowEx =
    ToolWindowEx(id, if (contentCreated) ContentManager() else null) {
      project.messageBus.syncPublisher(ToolWindowManagerListener.TOPIC).toolWindowShown(it)
    }.also { toolWindows[id] = it }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ToolWindowManager = project.service()
  }
}
