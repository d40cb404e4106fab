/*
 * Checks jumping, following and diffs between the local user and two guests, and quick
 * documentation delivery before and after the service is disposed. Each test gets a new project
 * with the guests alice, on jU.Relay, and bob, on jU.DirectTcp, already connected, and disposes
 * the project afterwards. Which user performs a step is set by running it under that user's client
 * id.
 */
package com.intellij.cwm.plugin

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.following.BackendUserOperations
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.cwm.plugin.following.quickDoc.BackendQuickDocHost
import com.intellij.diff.editor.DiffViewerVirtualFile
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.codeWithMe.N.jU
import com.jetbrains.codeWithMe.model.RdToolWindowFocusLocation
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.QuickDocElementInfo
import com.jetbrains.rd.platform.codeWithMe.focus.UserFocusManager
import com.jetbrains.rdserver.ui.BackendUserFocusHost
import example.PluginHost
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FollowingTest {
  /**
   * JUnit Jupiter makes a new instance for every test method by default, so each test opens its
   * own project, disposed by close.
   */
  private val project = PluginHost.openProject("following")
  private val local = ClientSessionsManager.getProjectSession(project, ClientId.localId)!!
  private val alice = PluginHost.connectGuest(project, "alice", jU.Relay)
  private val bob = PluginHost.connectGuest(project, "bob", jU.DirectTcp)
  private val editors = FileEditorManager.getInstance(project)
  private val follow = FollowMeManager.getInstance(project)

  private fun open(session: ClientProjectSession, file: VirtualFile) =
    ClientId.withClientId(session.clientId) { editors.openFileEditor(OpenFileDescriptor(project, file), true) }

  private fun selected(session: ClientProjectSession) = ClientId.withClientId(session.clientId) { editors.selectedEditor?.file }

  @AfterEach
  fun close() = project.dispose()

  @Test
  fun `jump opens the selected file of the one jumped to`() {
    BackendUserOperations.jump(alice, bob)
    // Bob has nothing open, so the jump leaves alice with no selected file.
    assertNull(selected(alice))

    val file = VirtualFile("src/Main.kt")
    open(bob, file)
    BackendUserOperations.jump(alice, bob)
    BackendUserOperations.jump(local, bob)
    // Identity checks: the very file bob opened is expected for both the guest and the local user.
    assertSame(file, selected(alice))
    assertSame(file, selected(local))
  }

  @Test
  fun `jump to a tool window moves a guest's focus and highlights it for the local user`() {
    val focus = RdToolWindowFocusLocation(null, listOf("Run"))
    BackendUserFocusHost.getInstance(bob).jumpTo(focus)
    BackendUserOperations.jump(alice, bob)
    assertSame(focus, BackendUserFocusHost.getCurrentFocus(alice))
    // A guest jumping to a tool window moves only that guest's focus; nothing is highlighted for
    // the local user yet.
    assertNull(UserFocusManager.getInstance(project).highlighted)

    BackendUserOperations.jump(local, bob)
    assertSame(focus, UserFocusManager.getInstance(project).highlighted)
    // For the local user the jump gives a highlight rather than moving the local focus, which
    // stays null.
    assertNull(BackendUserFocusHost.getCurrentFocus(local))
  }

  @Test
  fun `following, switching leaders only with force, and stopping`() {
    val followers = UserManager.getInstance(project).followers
    BackendUserOperations.requestFollowing(alice, local, false)
    assertTrue(follow.isFollowing(alice.clientId, local.clientId))
    // The follower list holds models built by getUser, so a fresh model for alice compares equal
    // to the one in the list.
    assertEquals(listOf(follow.getUser(alice.clientId)), followers.toList())

    BackendUserOperations.requestFollowing(alice, bob, false)
    // Without force the earlier leader stays.
    assertTrue(follow.isFollowing(alice.clientId, local.clientId))
    BackendUserOperations.requestFollowing(alice, bob, true)
    assertTrue(follow.isFollowing(alice.clientId, bob.clientId))
    // With force alice now follows bob, so she leaves the local user's follower list and the list
    // is empty.
    assertTrue(followers.isEmpty())

    BackendUserOperations.requestFollowing(alice, local, true)
    BackendUserOperations.requestFollowing(bob, local, false)
    assertEquals(2, followers.size)
    // Stopping names the leader, so alice's and bob's following of the local user both end, as the
    // next assertion checks.
    BackendUserOperations.requestStopFollowing(alice, local)
    assertFalse(follow.isFollowing(alice.clientId, local.clientId) || follow.isFollowing(bob.clientId, local.clientId))
    assertTrue(followers.isEmpty())
  }

  @Test
  fun `a leader's diff opens for its followers only, a guest's diff for the host following it`() {
    val file = VirtualFile("src/Main.kt")
    // Bob opens a plain file first, so the later check can show that the host's diff did not
    // replace his selection.
    open(bob, file)
    BackendUserOperations.requestFollowing(alice, local, false)
    val hostDiff = DiffViewerVirtualFile("diff: Main.kt")
    open(local, hostDiff)
    assertSame(hostDiff, selected(alice))
    // Bob does not follow the host, so his selection stays on his own file.
    assertSame(file, selected(bob))

    val guestDiff = DiffViewerVirtualFile("diff: Util.kt")
    open(bob, guestDiff)
    // The host does not follow bob yet, so bob's diff leaves the host on its own diff.
    assertSame(hostDiff, selected(local))
    BackendUserOperations.requestFollowing(local, bob, false)
    open(bob, guestDiff)
    // After the host follows bob, reopening the same diff reaches the host.
    assertSame(guestDiff, selected(local))
  }

  @Test
  fun `quick documentation reaches the task until the host is disposed`() {
    val host = project.service<BackendQuickDocHost>()
    val info = QuickDocElementInfo("fun main()")
    val answered = RdTask<QuickDocElementInfo>()
    host.fetchDocumentation(answered)(info)
    assertSame(info, answered.result)

    val late = RdTask<QuickDocElementInfo>()
    val callback = host.fetchDocumentation(late)
    host.dispose()
    // The callback was created before dispose but is invoked after it, and the assertion requires
    // that the info then never reaches the task.
    callback(info)
    assertNull(late.result)
  }
}
