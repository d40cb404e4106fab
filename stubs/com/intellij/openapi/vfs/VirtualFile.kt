// Stand-in for the host IDE: a file by its path.
package com.intellij.openapi.vfs

open class VirtualFile(val path: String) {
  override fun toString() = path
}
