/*
 * Runs the relay session service against the in-process lobby. Starting a session gives a join
 * link built from the lobby URL and the lobby's session id, and a second start returns the same
 * link. Ending the session publishes sessionEnded on the project's bus with the old holder, then
 * clears the link and the holder. withRetries reruns a failing suspend block up to the given
 * number of tries and rethrows the last failure.
 */
package com.intellij.cwm.plugin

import com.intellij.cwm.plugin.licensing.RelaySessionService
import com.intellij.cwm.plugin.licensing.SessionHolder
import com.intellij.cwm.plugin.licensing.withRetries
import com.intellij.cwm.plugin.session.CodeWithMeSessionListener
import com.jetbrains.rd.platform.codeWithMe.connection.SessionEndReasonData
import com.jetbrains.rd.platform.codeWithMe.options.CodeWithMeSystemSettings
import example.PluginHost
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.IOException
import java.net.URI

class RelaySessionServiceTest {
  @Test
  fun `a relay session gets the lobby's join link and id, and endSession tells the listeners and leaves none`() {
    // The lobby URL is set before the project opens; LobbyClient builds the link as this URL
    // without its trailing slash, plus /join/ and the session id.
    CodeWithMeSystemSettings.setLobbyUrlToPropertiesComponent(URI("https://lobby.example.org/"))
    val project = PluginHost.openProject("relay")
    val relay = RelaySessionService.getInstance(project)
    val uri = relay.startSessionInBackground().toCompletableFuture().get()!!
    val lobbySession = relay.sessionHolder!!.clientConnection!!
    assertEquals(URI("https://lobby.example.org/join/${relay.sessionId}"), uri)
    assertEquals(lobbySession.response.sessionId, relay.sessionId)
    assertTrue(PluginHost.waitFor { lobbySession.isRunning })
    // A second start while the session runs gives back the same link rather than opening another
    // session.
    assertEquals(uri, relay.startSessionInBackground().toCompletableFuture().get())

    val ended = mutableListOf<Pair<String, SessionHolder>>()
    project.messageBus.connect().subscribe(CodeWithMeSessionListener.TOPIC, object : CodeWithMeSessionListener {
      override fun sessionEnded(reason: String, holder: SessionHolder) {
        ended.add(reason to holder)
      }
    })
    val holder = relay.sessionHolder
    relay.endSession(SessionEndReasonData("done"))
    assertEquals("done", ended.single().first)
    assertSame(holder, ended.single().second)
    assertNull(relay.sessionUri)
    assertNull(relay.sessionHolder)
    project.dispose()
  }

  @Test
  fun `withRetries runs the block again after a failure and rethrows the last one`() = runBlocking {
    var calls = 0
    val value = RelaySessionService.withRetries(0.0, 3) {
      // Fails on calls 1 and 2 and answers on call 3, so three tries are just enough; in the
      // second case all three fail and "try 3" is rethrown.
      if (++calls < 3) throw IOException("try $calls")
      "answer"
    }
    assertEquals("answer", value)

    calls = 0
    val failure = assertThrows(IOException::class.java) {
      runBlocking { RelaySessionService.withRetries(0.0, 3) { throw IOException("try ${++calls}") } }
    }
    assertEquals("try 3", failure.message)
  }
}
