// Stand-in for the host IDE: a tool window with its decorator, and the listener told when one is shown.
package com.intellij.openapi.wm.ex

import com.intellij.openapi.wm.ToolWindow
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.ui.content.ContentManager
import com.intellij.util.messages.Topic

class ToolWindowEx(private val id: String, private val contentManager: ContentManager?,
                   private val onShown: (ToolWindow) -> Unit) : ToolWindow {
  val decorator = InternalDecoratorImpl()

  override fun getId() = id

  override fun getContentManagerIfCreated() = contentManager

  /**
   * Only tells listeners; unlike the platform, nothing is made visible.
   */
  override fun show() = onShown(this)
}

interface ToolWindowManagerListener {
  fun toolWindowShown(toolWindow: ToolWindow) {}

  companion object {
    @JvmField
    val TOPIC = Topic(ToolWindowManagerListener::class.java)
  }
}
