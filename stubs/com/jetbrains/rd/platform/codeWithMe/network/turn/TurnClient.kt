// Stand-in for the host IDE: a TURN client; no TURN server can be reached, so allocation fails.
package com.jetbrains.rd.platform.codeWithMe.network.turn

import com.jetbrains.rd.platform.codeWithMe.network.DatagramSocketWrapper
import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.InetSocketAddress

class TurnClient(val lifetime: Lifetime, val server: InetSocketAddress, val username: String, val password: String) {
  class AllocationInfo(val relayedAddress: InetSocketAddress)

  val socket = DatagramSocketWrapper(lifetime)

  fun checkAndAllocate(mappedAddress: InetSocketAddress): AllocationInfo = error("no TURN server is reachable")

  fun close() {}
}
