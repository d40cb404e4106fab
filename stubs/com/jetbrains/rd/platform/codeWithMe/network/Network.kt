// Stand-in for the host IDE's networking: datagram sockets and STUN server lists (no traffic is sent).
package com.jetbrains.rd.platform.codeWithMe.network

import com.jetbrains.rd.platform.codeWithMe.network.quic.StunTurnUrl
import com.jetbrains.rd.util.lifetime.Lifetime

interface IDatagramSocketWrapper

class DatagramSocketWrapper(val lifetime: Lifetime) : IDatagramSocketWrapper

object CwmStunUtil {
  fun filterSimpleStunServers(servers: List<String>): List<StunTurnUrl> = servers.mapNotNull(StunTurnUrl::tryParse)
}
