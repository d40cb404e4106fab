// Stand-in for the host IDE's UI helpers: client properties of Swing components, a notification panel
// with text and a close action, and the licence facade, which confirms no stamp.
package com.intellij.ui

import com.intellij.openapi.util.Key
import java.awt.Color
import javax.swing.JComponent
import javax.swing.JPanel

object ClientProperty {
  @JvmStatic
  fun <T> get(component: JComponent, key: Key<T>): T? {
    @Suppress("UNCHECKED_CAST")
    return component.getClientProperty(key) as T?
  }

  @JvmStatic
  fun <T> put(component: JComponent, key: Key<T>, value: T) = component.putClientProperty(key, value)

  @JvmStatic
  fun remove(component: JComponent, key: Key<*>) = component.putClientProperty(key, null)
}

open class EditorNotificationPanel(background: Color) : JPanel() {
  private var text = ""
  private var closeAction: Runnable? = null

  init {
    setBackground(background)
  }

  fun setText(text: String) {
    this.text = text
  }

  fun setCloseAction(action: Runnable) {
    closeAction = action
  }

  fun close() {
    closeAction?.run()
  }
}

class LicensingFacade {
  fun getConfirmationStamp(productCode: String): String? = null

  companion object {
    @JvmStatic
    fun getInstance(): LicensingFacade? = LicensingFacade()
  }
}
