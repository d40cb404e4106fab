// Stand-in for the host IDE: files that show a diff.
package com.intellij.diff.editor

import com.intellij.openapi.vfs.VirtualFile

open class DiffVirtualFile(path: String) : VirtualFile(path)

class DiffViewerVirtualFile(path: String) : DiffVirtualFile(path)
