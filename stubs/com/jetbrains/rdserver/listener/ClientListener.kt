// Stand-in for the host IDE: listens for guests on a TCP port until the lifetime ends.
package com.jetbrains.rdserver.listener

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.j.jc
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

class FixedPortSpec(val port: Int)

class ClientListener {
  fun startListening(lifetime: Lifetime, connectionManager: jc, address: InetAddress?, portSpec: FixedPortSpec,
                     allowGuests: Boolean, unattended: Boolean) {
    val socket = ServerSocket()
    socket.bind(InetSocketAddress(address, portSpec.port))
    lifetime.onTermination { socket.close() }
  }

  companion object {
    private val instance = ClientListener()

    @JvmStatic
    fun getInstance() = instance
  }
}
