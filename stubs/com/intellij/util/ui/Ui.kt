// Stand-in for the host IDE's UI theme, and the manager of work on the event-dispatch thread.
package com.intellij.util.ui

import java.awt.Color

object JBUI {
  object CurrentTheme {
    object Validator {
      /**
       * Fixed here; the platform reads the theme.
       */
      fun warningBackgroundColor(): Color = Color.YELLOW
    }
  }
}

open class EdtInvocationManager {
  companion object {
    private var instance = EdtInvocationManager()

    @JvmStatic
    fun setEdtInvocationManager(manager: EdtInvocationManager) {
      instance = manager
    }
  }
}
