// Stand-in for the host IDE: the id of a client (the local user or a guest); the current id per thread.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  companion object {
    private val currentId = ThreadLocal<ClientId?>()

    val localId = ClientId("Host")

    val current: ClientId
      get() = currentId.get() ?: localId

    fun <T> withClientId(clientId: ClientId?, action: () -> T): T {
      val previous = currentId.get()
      currentId.set(clientId)
      try {
        return action()
      }
      finally {
        currentId.set(previous)
      }
    }
  }
}
