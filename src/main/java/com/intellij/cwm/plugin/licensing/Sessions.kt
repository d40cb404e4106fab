/*
 * Plain data types for sessions: the holder of a running session, the transport switches, and the
 * data used to create or address a session.
 */
package com.intellij.cwm.plugin.licensing

import com.intellij.codeWithMe.lobby.LobbySessionClient
import com.jetbrains.codeWithMe.model.HostAddress
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.URI

/** One running session: its join link, its id, its lifetime and, for a relay session, its lobby client. */
class SessionHolder(
  val uri: URI,
  val id: String,
  val lifetime: LifetimeDefinition,
  val clientConnection: LobbySessionClient?,
)

/**
 * Five independent switches, one for each transport or relay kind the session may use.
 */
data class SessionConfig(
  val canUseWsRelay: Boolean,
  val canUseDirectTcp: Boolean,
  val canUseTelephony: Boolean,
  val canUseQuic: Boolean,
  val canUseTurnRelayQuic: Boolean,
)

/**
 * Only sessionName is required; for example, an ownerId left null makes LobbySessionManager use
 * the project's name as the owner.
 */
data class SessionData(
  val sessionName: String,
  val sessionId: String? = null,
  val ownerId: String? = null,
  val hostAddress: String? = null,
  val connectionAddress: HostAddress? = null,
)
