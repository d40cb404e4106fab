// Stand-in for the host IDE's editors: the selected editor per client id; opening a navigatable's file
// selects it for the current client and publishes selectionChanged on the project's bus.
package com.intellij.openapi.fileEditor

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import java.util.concurrent.ConcurrentHashMap

class FileEditor(val file: VirtualFile?, val clientId: ClientId)

interface FileEditorNavigatable {
  val file: VirtualFile
}

class OpenFileDescriptor(val project: Project, override val file: VirtualFile) : FileEditorNavigatable

class FileEditorManagerEvent(val manager: FileEditorManager, val oldEditor: FileEditor?, val newEditor: FileEditor?) {
  val newFile: VirtualFile?
    get() = newEditor?.file
}

interface FileEditorManagerListener {
  fun selectionChanged(event: FileEditorManagerEvent) {}

  companion object {
    @JvmField
    val FILE_EDITOR_MANAGER = Topic(FileEditorManagerListener::class.java)
  }
}

class FileEditorManager(private val project: Project) {
  private val selected = ConcurrentHashMap<ClientId, FileEditor>()

  val selectedEditor: FileEditor?
    get() = selected[ClientId.current]

  /**
   * focusEditor is ignored; the platform moves focus to the opened editor when it is true.
   */
  fun openFileEditor(descriptor: FileEditorNavigatable, focusEditor: Boolean): List<FileEditor> {
    val editor = FileEditor(descriptor.file, ClientId.current)
    val oldEditor = selected.put(editor.clientId, editor)
    project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)
      .selectionChanged(FileEditorManagerEvent(this, oldEditor, editor))
    return listOf(editor)
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): FileEditorManager = project.service()
  }
}
