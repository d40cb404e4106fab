// Stand-in for the host IDE: the message bundle, which gives each key back as its text.
package com.jetbrains.rdserver

object CodeWithMePluginBundle {
  /**
   * IntelliJ message bundles read a key's text from a properties resource. This stub reads
   * nothing.
   */
  fun message(key: String): String = key
}
