// Stand-in for the host IDE: the plug-in is run from a built package, not from sources.
package com.intellij.ide.plugins

object PluginManagerCore {
  /**
   * Always false; the platform checks whether it runs from sources.
   */
  @JvmStatic
  fun isRunningFromSources() = false
}
