// Stand-in for the host IDE: the connection manager, which holds each connected guest's wire and install id.
package com.jetbrains.rdserver.j

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rd.platform.codeWithMe.j.N.w.d
import com.jetbrains.rd.platform.codeWithMe.j.x
import java.util.concurrent.ConcurrentHashMap

class jc {
  private val clients = ConcurrentHashMap<ClientId, Client>()

  fun connect(clientId: ClientId, wire: x, installId: String) {
    clients[clientId] = Client(wire, installId)
  }

  fun j() = Clients()

  fun j(transportInfo: d): Client = clients.values.first { it.wire.j() === transportInfo }

  inner class Clients {
    fun N(clientId: ClientId): Client = clients.getValue(clientId)
  }

  class Client(val wire: x, private val installId: String) {
    fun j() = Connection()

    fun w() = installId

    inner class Connection {
      fun j() = wire
    }
  }
}
