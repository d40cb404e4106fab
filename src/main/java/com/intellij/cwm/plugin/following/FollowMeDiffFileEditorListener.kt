/*
 * When the selected editor switches to a diff file, mirrors that diff to followers. Each remote
 * session is checked under its own client id. If that session's client follows the client that
 * owns the new editor, the diff opens for the session's client. If the editor is the session's own
 * and the host follows it, the diff opens locally. Errors are logged per session.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.diff.editor.DiffViewerVirtualFile
import com.intellij.diff.editor.DiffVirtualFile
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.FileEditorNavigatable
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.diffViewer.diffViewersModel
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.fileEditors.BackendFileEditorHost
import com.jetbrains.rdserver.vcs.createDiffNavigatable

internal class FollowMeDiffFileEditorListener(private val project: Project) : FileEditorManagerListener {
  override fun selectionChanged(event: FileEditorManagerEvent) {
    val diffFile = (event.newFile as? DiffVirtualFile) ?: return
    // Assumes a diff selection always carries an editor; a null would throw here, before any
    // session is visited.
    val newFileEditor = event.newEditor!!
    // Owner of the newly selected editor, compared below with each session's client; may be null.
    val clientId = BackendFileEditorHost.getClientId(newFileEditor)
    val sessionsManager = project.service<ClientSessionsManager>()
    val sessions = sessionsManager.getSessions(ClientKind.REMOTE)
    for (session in sessions) {
      ClientId.withClientId(session.clientId) {
        openDiffIfFollowing(session,
                            clientId,
                            diffFile,
                            newFileEditor)
      }
    }
  }

  private fun openDiffIfFollowing(
    session: ClientProjectSession,
    clientId: ClientId?,
    diffFile: DiffVirtualFile,
    newFileEditor: FileEditor,
  ) {
    val sessionsLogger = logger<ClientSessionsManager>()
    // Failures are logged and swallowed, so one broken session does not stop the loop in
    // selectionChanged from reaching the others.
    runCatching {
      // accesses the diff viewers model of the session's protocol
      session.protocolModel.diffViewersModel
      val sessionClientId = session.clientId
      val followMeManager = FollowMeManager.getInstance(project)
      // The two checks are mutually exclusive: another client's editor can only concern this
      // session as a follower, and its own editor only concerns the host as a follower.
      if (clientId != sessionClientId) {
        val isSlave = followMeManager.isFollowing(sessionClientId, clientId)
        if (isSlave) {
          val diffNavigatable = createNavigatable(diffFile, newFileEditor)
          openNavigatable(sessionClientId,
                          diffNavigatable)
        }
      }
      if (clientId == sessionClientId) {
        val isMaster = followMeManager.isHostFollowingClient(sessionClientId)
        if (isMaster) {
          val diffNavigatable = createNavigatable(diffFile, newFileEditor)
          // Opens in the host's own context rather than the remote session's.
          openNavigatable(ClientId.localId,
                          diffNavigatable)
        }
      }
    }.getOrLogException(sessionsLogger)
  }

  private fun createNavigatable(diffFile: DiffVirtualFile, newFileEditor: FileEditor): FileEditorNavigatable {
    // A viewer-backed diff reuses the editor's current viewer state; any other diff file falls
    // back to a plain descriptor of the file.
    return (diffFile as? DiffViewerVirtualFile)?.let { createDiffNavigatable(project, it, newFileEditor) }
           ?: OpenFileDescriptor(project, diffFile)
  }

  private fun openNavigatable(
    clientId: ClientId?,
    diffNavigatable: FileEditorNavigatable,
  ) {
    // Opening under the given client targets that client's editors; true requests focus.
    ClientId.withClientId(clientId) {
      FileEditorManager.getInstance(project).openFileEditor(diffNavigatable, true)
    }
  }
}
