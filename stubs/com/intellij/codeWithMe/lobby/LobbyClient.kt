// Stand-in for the lobby (the relay server, which can't be had here): an in-process lobby that makes a
// session id and a join link from the lobby URL it is given, and keeps each session's client.
package com.intellij.codeWithMe.lobby

import com.intellij.codeWithMe.j.K
import com.jetbrains.codeWithMe.model.SessionResponse
import kotlinx.coroutines.awaitCancellation
import java.net.URI
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class LobbyClient(private val lobbyUrl: URI) {
  private val sessions = ConcurrentHashMap<String, LobbySessionClient>()

  fun startSession(ownerUserId: String): LobbySessionClient {
    val sessionId = UUID.randomUUID().toString()
    val joinLink = URI(lobbyUrl.toString().removeSuffix("/") + "/join/" + sessionId)
    return LobbySessionClient(SessionResponse(sessionId, ownerUserId, null), joinLink).also { sessions[sessionId] = it }
  }

  fun reconnect(sessionId: String): LobbySessionClient = sessions.getValue(sessionId)
}

class LobbySessionClient(val response: SessionResponse, val joinLink: URI) {
  private val connection = K(response.sessionId)

  @Volatile
  var isRunning = false
    private set

  // Keeps the session open at the lobby until the caller's lifetime cancels it.
  suspend fun run() {
    isRunning = true
    try {
      awaitCancellation()
    }
    finally {
      isRunning = false
    }
  }

  fun N() = connection
}
