/*
 * Starts or resumes the project's lobby session by handing the work to the LobbyClient passed in;
 * this class keeps no state of its own.
 */
package com.intellij.cwm.plugin.licensing

import com.intellij.codeWithMe.lobby.LobbyClient
import com.intellij.codeWithMe.lobby.LobbySessionClient
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.HostAddress
import com.jetbrains.codeWithMe.model.ServerInfo
import com.jetbrains.rd.platform.codeWithMe.connection.HostCertificate
import com.jetbrains.rd.platform.codeWithMe.network.DatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.network.turn.TurnClient
import com.jetbrains.rd.util.lifetime.Lifetime

@Service(Service.Level.PROJECT)
class LobbySessionManager(private val project: Project) {
  /**
   * The session owner is sessionData.ownerId, or the project's name when that is null; for
   * example, project "demo" with no owner starts a session owned by "demo".
   */
  fun startConnection(
    lobbyClient: LobbyClient,
    serverInfo: ServerInfo,
    sessionData: SessionData,
    hostCertificate: HostCertificate,
  ): LobbySessionClient = lobbyClient.startSession(sessionData.ownerId ?: project.name)

  /**
   * Resuming passes only the earlier session id to the lobby client, which returns the resumed
   * session client.
   */
  fun reconnect(
    lobbyClient: LobbyClient,
    lifetime: Lifetime,
    agentHostAddress: HostAddress?,
    datagramSocketWrapper: DatagramSocketWrapper,
    turnClient: TurnClient?,
    sessionId: String,
    hostCertificate: HostCertificate,
  ): LobbySessionClient = lobbyClient.reconnect(sessionId)

  companion object {
    @JvmStatic
    fun getInstance(project: Project): LobbySessionManager = project.service()
  }
}
