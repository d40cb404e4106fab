// The example's start: plays the host IDE, opens a project with the plug-in, and runs each feature in turn,
// printing one line per result. Arguments choose how the project opens:
//   port <interface> <port>         listen for guests there
//   unattended <interface> <port>   the same, as an unattended host
//   join-link <file>                write the session's join link to the file
package example

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.j.K
import com.intellij.cwm.plugin.following.BackendUserOperations
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.cwm.plugin.following.quickDoc.BackendQuickDocHost
import com.intellij.cwm.plugin.internal.RdServerOnProjectOpen
import com.intellij.cwm.plugin.licensing.LicenseVerifier
import com.intellij.cwm.plugin.licensing.RelaySessionService
import com.intellij.cwm.plugin.licensing.SessionHolder
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.session.CodeWithMeSessionListener
import com.intellij.cwm.plugin.statistics.CwmGuestsConnectionStatisticsManager
import com.intellij.cwm.plugin.statistics.CwmSessionStatisticsManager
import com.intellij.diff.editor.DiffViewerVirtualFile
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.ui.EditorNotificationPanel
import com.jetbrains.codeWithMe.N.jU
import com.jetbrains.codeWithMe.model.RdToolWindowFocusLocation
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.QuickDocElementInfo
import com.jetbrains.rd.platform.codeWithMe.connection.SessionEndReasonData
import com.jetbrains.rd.platform.codeWithMe.focus.UserFocusManager
import com.jetbrains.rd.platform.codeWithMe.options.CodeWithMeSystemSettings
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider
import com.jetbrains.rdserver.ui.BackendUserFocusHost
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import example.PluginHost.waitFor
import java.net.Socket
import java.net.URI
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText

/**
 * The properties below are set before openProject because the project's startup activities run
 * inside that call and could not see later values.
 */
fun main(args: Array<String>) {
  // With no arguments the mode is "port"; any first word other than "join-link" takes the
  // listening branch, where only the word "unattended" turns unattended mode on.
  val mode = args.firstOrNull() ?: "port"
  CodeWithMeSystemSettings.setLobbyUrlToPropertiesComponent(URI("https://lobby.example.org/"))
  // The link file is the second argument, or join-link.txt resolved against the working directory;
  // in the other modes it stays null, and that null chooses every later branch.
  val joinLinkFile = if (mode == "join-link") Path.of(args.getOrElse(1) { "join-link.txt" }) else null
  if (joinLinkFile != null) {
    // The file is overwritten with a known text first, so the print after opening shows whether
    // opening the project replaced it: if it still reads "stale link", no link was written.
    joinLinkFile.writeText("stale link")
    System.setProperty(RdServerOnProjectOpen.createSessionJoinLinkFileOnProjectOpenProperty, joinLinkFile.toString())
  }
  else {
    System.setProperty(RdServerOnProjectOpen.listenOnInterfaceProperty, args.getOrElse(1) { "127.0.0.1" })
    System.setProperty(RdServerOnProjectOpen.listenOnProjectOpenPortProperty, args.getOrElse(2) { "5990" })
    // Set in both directions, so a "port" run turns unattended mode off explicitly rather than
    // keeping an earlier setting.
    UnattendedHostManager.getInstance().setUnattendedMode(mode == "unattended")
  }

  // Listeners, preloaded services and startup activities from plugin.xml are all in place when
  // this returns, so the session-related services below already exist.
  val project = PluginHost.openProject("demo")
  val relay = RelaySessionService.getInstance(project)
  if (joinLinkFile != null) {
    println("project open: join-link file (was 'stale link') holds ${joinLinkFile.readText()}")
  }
  else {
    // Reads the same arguments and defaults as the properties above, so the connection test
    // targets the address the project was told to listen on.
    val host = args.getOrElse(1) { "127.0.0.1" }
    // A port argument that is not a number throws NumberFormatException here, after the project
    // has already opened.
    val port = args.getOrElse(2) { "5990" }.toInt()
    // An unattended host does not wait for a session URI; otherwise this polls for up to 15
    // seconds, and a timeout is ignored, so the print below may show a null URI.
    waitFor { mode == "unattended" || relay.sessionUri != null }
    // The socket is opened and closed at once only to test that something accepts on the port; any
    // failure, such as a refused connection, becomes false instead of ending the run.
    val connected = runCatching { Socket(host, port).close() }.isSuccess
    println("project open: $mode on $host:$port, connect succeeded: $connected, session URI: ${relay.sessionUri}")
  }

  println("licence: confirmed: ${LicenseVerifier.checkLicense()}, any licence entry: ${LicenseVerifier.hasLicenseEntry()}")

  // The local session has to exist once the project is open; the double bang throws if
  // ClientSessionsManager has none for the local id.
  val local = ClientSessionsManager.getProjectSession(project, ClientId.localId)!!
  // The two guests use different transports, jU.Relay and jU.DirectTcp, and the transport of each
  // guest is what its statistics reports carry later.
  val alice = PluginHost.connectGuest(project, "alice", jU.Relay)
  val bob = PluginHost.connectGuest(project, "bob", jU.DirectTcp)
  // The Terminal tool window comes back so its header can be checked again after the session has
  // ended.
  val terminal = toolWindowsAndFollowing(project, local, alice, bob)

  // the session opened at start (or a relay session), then its end
  val uri = relay.startSessionInBackground().toCompletableFuture().get()
  // The session id is read after the start has completed, so it belongs to the session whose URI
  // is printed.
  println("session: URI $uri, id ${relay.sessionId}")
  // The listener is subscribed before endSession, because a message published earlier on the topic
  // would not reach it; UserManager subscribes to the same topic and sets sessionEnabled to false.
  project.messageBus.connect().subscribe(CodeWithMeSessionListener.TOPIC, object : CodeWithMeSessionListener {
    override fun sessionEnded(reason: String, holder: SessionHolder) = println("session: listener told '$reason' for ${holder.uri}")
  })
  relay.endSession(SessionEndReasonData("host ended the session"))
  // Printed after the end, to show what sessionUri holds once the session is gone.
  println("session: after endSession the session URI is ${relay.sessionUri}")
  // Bob follows the host again only to see whether a follower still brings up the Terminal warning
  // header once the session has ended; he stops right after, so the later steps start with no
  // follower.
  BackendUserOperations.requestFollowing(bob, local, false)
  println("tool windows: after the session ended, with a follower again, Terminal header: ${terminal.decorator.getHeaderComponent() != null}")
  BackendUserOperations.requestStopFollowing(bob, local)

  // The action comes from the single action element in plugin.xml; PluginHost.action throws if
  // there is none or more than one.
  val action = PluginHost.action()
  val event = AnActionEvent(Presentation())
  // update runs before actionPerformed, as the platform does, so the event's presentation shows
  // whether the action is enabled and visible when it is clicked.
  action.update(event)
  action.actionPerformed(event)
  // The click starts the relay session in the background, so this polls for its URI for up to 15
  // seconds before printing.
  waitFor { relay.sessionUri != null }
  println("action: visible: ${event.presentation.isEnabledAndVisible}, relay session after click: ${relay.sessionUri}")

  // Guest statistics must come after the click, because guestStatistics reads the relay session's
  // holder and its lobby client and throws when either is null.
  guestStatistics(project, alice)
  jumps(project, local, alice, bob)
  diffs(project, local, alice, bob)
  quickDoc(project)
  // Disposing the project comes before the exit; System.exit ends the JVM even if background
  // threads are still running.
  project.dispose()
  System.exit(0)
}

private fun guestStatistics(project: Project, guest: ClientProjectSession) {
  val events = CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.events
  // The lobby object reached through the relay session's client connection collects the reports
  // that the guest's connection and disconnection send to it.
  val lobby = RelaySessionService.getInstance(project).sessionHolder!!.clientConnection!!.N()
  val guests = project.service<CwmSessionStatisticsManager>()
  val statistics = guest.service<CwmGuestsConnectionStatisticsManager>()
  // Counting happens asynchronously, so the count is polled until it reaches 1 before the last
  // usage event and lobby report are printed.
  statistics.onGuestConnected()
  waitFor { guests.currentGuestsCount == 1 }
  println("guest statistics: usage event ${events.last()}")
  println("guest statistics: lobby report ${lobby.reports.last()}, guests counted: ${guests.currentGuestsCount}")
  statistics.onGuestDisconnected()
  // Waits for the count to drop back to 0, so the disconnect report exists before it is read.
  waitFor { guests.currentGuestsCount == 0 }
  // The cast throws ClassCastException if the newest lobby report is not a disconnection report.
  println("guest statistics: lobby report ${(lobby.reports.last() as K.GuestDisconnected).let { "duration ${it.durationMillis} ms, ${it.transportType}" }}")
  println("guest statistics: usage event ${events.last()}, guests counted: ${guests.currentGuestsCount}")
}

private fun toolWindowsAndFollowing(project: Project, local: ClientProjectSession, alice: ClientProjectSession,
                                    bob: ClientProjectSession): ToolWindowEx {
  // Terminal is added to the unsupported ids before it is registered, while Project is not, so the
  // two headers printed side by side show the difference.
  BackendToolWindowModeProvider.unsupportedIds.add("Terminal")
  val manager = ToolWindowManager.getInstance(project)
  val terminal = manager.registerToolWindow("Terminal", true)
  val files = manager.registerToolWindow("Project", true)
  // Each window prints as its id and whether its decorator currently has a header component.
  fun headers(vararg windows: ToolWindowEx) = windows.joinToString { "${it.getId()}: ${it.decorator.getHeaderComponent() != null}" }
  val follow = FollowMeManager.getInstance(project)
  val followers = UserManager.getInstance(project).followers

  // Alice follows nobody yet, so a request without force takes effect, and the host's follower
  // list gains her.
  BackendUserOperations.requestFollowing(alice, local, false)
  println("following: alice follows the host: ${follow.isFollowing(alice.clientId, local.clientId)}, host's followers: ${followers.toList()}")
  println("tool windows: with a follower, warning headers ${headers(terminal, files)}")
  // Refused silently: alice already follows the host, and FollowMeManager.follow returns early
  // when the follower has another leader and force is false.
  BackendUserOperations.requestFollowing(alice, bob, false)
  println("following: without force alice still follows the host: ${follow.isFollowing(alice.clientId, local.clientId)}")
  // With force alice switches to bob, and because her leader is no longer the local user she also
  // leaves the host's follower list, which becomes empty.
  BackendUserOperations.requestFollowing(alice, bob, true)
  println("following: with force alice follows bob: ${follow.isFollowing(alice.clientId, bob.clientId)}, host's followers: ${followers.toList()}")
  println("tool windows: without followers, warning headers ${headers(terminal, files)}")
  // Bob follows the host only so the Terminal header appears again and can be closed by the next
  // line.
  BackendUserOperations.requestFollowing(bob, local, false)
  (terminal.decorator.getHeaderComponent() as EditorNotificationPanel).close()
  // Showing the window again after its header was closed shows whether a closed header stays
  // closed.
  terminal.show()
  println("tool windows: after closing the Terminal header and showing it again, headers ${headers(terminal, files)}")
  // Both follows end here, so the diff steps later start with nobody following anyone.
  BackendUserOperations.requestStopFollowing(bob, local)
  BackendUserOperations.requestStopFollowing(alice, bob)
  println("following: after stop, bob follows the host: ${follow.isFollowing(bob.clientId, local.clientId)}, alice follows bob: ${follow.isFollowing(alice.clientId, bob.clientId)}")
  return terminal
}

/**
 * Asks the editor manager under the session's client id, so the answer is that user's selected
 * file, or null when the user has no editor open.
 */
private fun selected(session: ClientProjectSession) =
  ClientId.withClientId(session.clientId) { FileEditorManager.getInstance(session.project).selectedEditor?.file }

private fun jumps(project: Project, local: ClientProjectSession, alice: ClientProjectSession, bob: ClientProjectSession) {
  val editors = FileEditorManager.getInstance(project)
  // Bob has no editor open yet, so this first jump is expected to leave alice without a selected
  // file.
  BackendUserOperations.jump(alice, bob)
  println("jump: bob has no editor; after jumping to bob alice is on ${selected(alice)}")
  // Opened under bob's client id, so the editor belongs to bob and not to the host.
  ClientId.withClientId(bob.clientId) { editors.openFileEditor(OpenFileDescriptor(project, VirtualFile("src/Main.kt")), true) }
  BackendUserOperations.jump(alice, bob)
  // The host jumps too, so both a guest and the local user are checked against bob's file.
  BackendUserOperations.jump(local, bob)
  println("jump: after jumping to bob, alice is on ${selected(alice)}, the host on ${selected(local)}")
  val focus = RdToolWindowFocusLocation("Console", listOf("Run", "Console"))
  // Bob's focus moves into a tool window, so the jumps below follow a tool-window location rather
  // than a file.
  BackendUserFocusHost.getInstance(bob).jumpTo(focus)
  BackendUserOperations.jump(alice, bob)
  BackendUserOperations.jump(local, bob)
  // Identity comparison: the same location object is expected for the guest's focus and for the
  // host's highlight.
  println("jump: bob in a tool window: alice's focus moved: ${BackendUserFocusHost.getCurrentFocus(alice) === focus}, " +
          "highlighted for the host: ${UserFocusManager.getInstance(project).highlighted === focus}")
}

private fun diffs(project: Project, local: ClientProjectSession, alice: ClientProjectSession, bob: ClientProjectSession) {
  val editors = FileEditorManager.getInstance(project)
  // Only alice follows the host here; bob follows nobody, so the host's diff should reach alice
  // but leave bob's selection alone.
  BackendUserOperations.requestFollowing(alice, local, false)
  editors.openFileEditor(OpenFileDescriptor(project, DiffViewerVirtualFile("diff: Main.kt")), true)
  println("diffs: the host opens a diff; alice (follows) is on ${selected(alice)}, bob (doesn't) on ${selected(bob)}")
  // The host follows bob, so the diff bob opens next is expected to reach the host, while alice,
  // who follows the host and not bob, is not expected to get it.
  BackendUserOperations.requestFollowing(local, bob, false)
  ClientId.withClientId(bob.clientId) { editors.openFileEditor(OpenFileDescriptor(project, DiffViewerVirtualFile("diff: Util.kt")), true) }
  println("diffs: bob opens a diff; the host (follows bob) is on ${selected(local)}, alice on ${selected(alice)}")
}

private fun quickDoc(project: Project) {
  val host = project.service<BackendQuickDocHost>()
  val answered = RdTask<QuickDocElementInfo>()
  // The callback is invoked right away, while the service lives, so its info is expected to reach
  // answered.
  host.fetchDocumentation(answered)(QuickDocElementInfo("fun main()"))
  // The second request is made after dispose, so the print shows what becomes of a request made
  // once the service's lifetime has ended.
  host.dispose()
  val late = RdTask<QuickDocElementInfo>()
  host.fetchDocumentation(late)(QuickDocElementInfo("fun late()"))
  println("quick doc: documentation reached the task: ${answered.result}; after dispose: ${late.result}")
}
