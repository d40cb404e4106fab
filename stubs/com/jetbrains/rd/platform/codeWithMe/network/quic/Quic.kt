// Stand-in for the host IDE: a QUIC server that accepts nothing, and STUN/TURN server URLs.
package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.jetbrains.rd.platform.codeWithMe.network.IDatagramSocketWrapper
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Signal
import java.net.URI
import java.time.Duration

class QuicServer(val lifetime: Lifetime, val socket: IDatagramSocketWrapper, val idleTimeout: Duration) {
  val acceptSignal = Signal<Any>()
}

class StunTurnUrl(val host: String, val portNotNull: Int) {
  companion object {
    fun tryParse(url: String): StunTurnUrl? =
      runCatching { URI(url).schemeSpecificPart.split(':').let { StunTurnUrl(it[0], it[1].toInt()) } }.getOrNull()
  }
}
