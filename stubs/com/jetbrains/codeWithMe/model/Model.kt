// Stand-in for the host IDE's protocol model: users, focus locations, connection and session types.
package com.jetbrains.codeWithMe.model

import java.lang.reflect.Method

data class RdClientId(val clientIdValue: String)

data class RdUserModel(val userId: RdClientId)

class RdToolWindowFocusLocation(val contentTabName: String?, val path: List<String>)

enum class ConnectionType { WsRelay, Peer2PeerQuic, JitsiTelephony, DirectTcp, TurnRelayQuic }

enum class TransportType { DirectTcp, WsRelay, TurnRelayQuic }

class HostAddress(val address: String)

class TurnServer(val url: String)

class ServerInfo(val stunServers: List<String>, private val connectionTypes: Set<ConnectionType>) {
  fun supports(type: ConnectionType) = type in connectionTypes
}

class SessionResponse(val sessionId: String, private val ownerUserId: String, val agentHostAddress: HostAddress?) {
  fun sessionId() = sessionId

  fun ownerUserId() = ownerUserId
}

// Resolves the statistics clock getter.
object v {
  fun d(a: Long, b: Long): Method = System::class.java.getMethod("currentTimeMillis")

  fun c(): Array<Any?> = emptyArray()
}
