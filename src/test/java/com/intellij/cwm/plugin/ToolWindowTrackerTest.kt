/*
 * Tests the tracker that puts a warning panel into the header of tool windows the backend can't
 * show, for as long as a guest follows the local user. A header counts as warned when it holds an
 * EditorNotificationPanel. The fields connect a relay guest to a fresh project for each test,
 * since JUnit makes a new instance per test method. The cases cover which windows are warned, a
 * closed warning staying closed for the rest of a session, and a disabled tracker.
 */
package com.intellij.cwm.plugin

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.following.BackendUserOperations
import com.intellij.cwm.plugin.licensing.RelaySessionService
import com.intellij.cwm.plugin.toolWindow.BackendToolwindowUnsupportedNotificationTracker
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.ui.EditorNotificationPanel
import com.jetbrains.codeWithMe.N.jU
import com.jetbrains.rd.platform.codeWithMe.connection.SessionEndReasonData
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider
import example.PluginHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ToolWindowTrackerTest {
  private val project = PluginHost.openProject("tool windows")
  private val local = ClientSessionsManager.getProjectSession(project, ClientId.localId)!!
  private val guest = PluginHost.connectGuest(project, "alice", jU.Relay)
  private val manager = ToolWindowManager.getInstance(project)

  private fun headers(vararg windows: ToolWindowEx) = windows.map { it.decorator.getHeaderComponent() is EditorNotificationPanel }

  @Test
  fun `unsupported tool windows get the warning while the local user has followers`() {
    // Empty is listed as unsupported but registered without created content, and the expected
    // result gives it no warning; Project is not listed at all.
    BackendToolWindowModeProvider.unsupportedIds.addAll(listOf("Terminal", "Services", "Empty"))
    val terminal = manager.registerToolWindow("Terminal", true)
    val files = manager.registerToolWindow("Project", true)
    val empty = manager.registerToolWindow("Empty", false)
    BackendUserOperations.requestFollowing(guest, local, false)
    assertEquals(listOf(true, false, false), headers(terminal, files, empty))

    // A window registered after following began gets its warning only when shown, through the
    // toolWindowShown message.
    val shown = manager.registerToolWindow("Services", true)
    shown.show()
    assertEquals(listOf(true), headers(shown))

    // When following stops, the warnings are removed again, including the one added on show.
    BackendUserOperations.requestStopFollowing(guest, local)
    assertEquals(listOf(false, false), headers(terminal, shown))
    project.dispose()
  }

  @Test
  fun `a closed warning stays closed until the session ends`() {
    BackendToolWindowModeProvider.unsupportedIds.add("Terminal")
    val terminal = manager.registerToolWindow("Terminal", true)
    BackendUserOperations.requestFollowing(guest, local, false)
    (terminal.decorator.getHeaderComponent() as EditorNotificationPanel).close()
    terminal.show()
    BackendUserOperations.requestStopFollowing(guest, local)
    BackendUserOperations.requestFollowing(guest, local, false)
    assertEquals(listOf(false), headers(terminal))

    val relay = RelaySessionService.getInstance(project)
    relay.startSessionInBackground().toCompletableFuture().get()
    // Ending the relay session resets the closed state, so the next follow warns again.
    relay.endSession(SessionEndReasonData("ended"))
    BackendUserOperations.requestStopFollowing(guest, local)
    BackendUserOperations.requestFollowing(guest, local, false)
    assertEquals(listOf(true), headers(terminal))
    project.dispose()
  }

  @Test
  fun `a disabled tracker shows no warning without followers`() {
    BackendToolWindowModeProvider.unsupportedIds.add("Terminal")
    val terminal = manager.registerToolWindow("Terminal", true)
    BackendToolwindowUnsupportedNotificationTracker.setDisabled(true)
    try {
      terminal.show()
      assertEquals(listOf(false), headers(terminal))
    }
    finally {
      BackendToolwindowUnsupportedNotificationTracker.setDisabled(false)
      project.dispose()
    }
  }
}
