// Stand-in for the host IDE: a client session's protocol model and the checker that starts protocol sessions.
package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.codeWithMe.model.TransportType
import com.jetbrains.rd.platform.codeWithMe.auth.SessionTokenProvider
import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.InetSocketAddress

class ProtocolModel

val ClientProjectSession.protocolModel: ProtocolModel
  get() = ProtocolModel()

class ProtocolChecker {
  fun startSession(connection: Any, transportType: TransportType, lifetime: Lifetime, sessionTokenProvider: SessionTokenProvider,
                   onConnectionLifetimeTermination: ((InetSocketAddress) -> Unit)?) {}
}
