// Stand-in for the host IDE: the editors' client ids, and the extension point for follow navigatables.
package com.jetbrains.rdserver.fileEditors

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorNavigatable
import com.intellij.openapi.project.Project

object BackendFileEditorHost {
  fun getClientId(editor: FileEditor): ClientId? = editor.clientId
}

interface BackendFileEditorHandler {
  fun createFollowNavigatable(project: Project, editor: FileEditor): FileEditorNavigatable?

  companion object {
    val EP_NAME = ExtensionPointName<BackendFileEditorHandler>("backendFileEditorHandler")
  }
}
