// Stand-in for the host IDE: QUIC timeouts.
package com.jetbrains.rd.platform.codeWithMe.connection.settings.quic

import com.jetbrains.rd.util.reactive.Property
import kotlin.time.Duration.Companion.seconds

object QuicTimeouts {
  val idleTimeout = Property(30.seconds)
}
