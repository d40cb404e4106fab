// Stand-in for the host IDE: the Swing panel around a tool window, with an optional header component.
package com.intellij.toolWindow

import javax.swing.JComponent
import javax.swing.JPanel

class InternalDecoratorImpl : JPanel() {
  private var header: JComponent? = null

  fun getHeaderComponent(): JComponent? = header

  fun setHeaderComponent(component: JComponent?) {
    header = component
  }
}
