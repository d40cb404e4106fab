// Stand-in for the host IDE's usage statistics: records each event it is given.
package com.jetbrains.rd.platform.codeWithMe.statistics

import com.intellij.codeWithMe.ClientId
import com.jetbrains.codeWithMe.N.jU
import java.util.concurrent.CopyOnWriteArrayList

class CodeWithMeLifecycleUsagesCollector {
  data class GuestConnected(val sessionId: String, val clientId: ClientId, val guestsCount: Int, val permissions: Map<String, String>,
                            val transportType: jU, val unattended: Boolean)

  data class GuestDisconnected(val sessionId: String?, val clientId: ClientId, val guestsCount: Int, val durationMinutes: Int)

  object CodeWithMeLifecycleLogger {
    /**
     * Events are only kept in this in-memory list, while the IDE's usage collectors send them to
     * its usage statistics log.
     */
    val events = CopyOnWriteArrayList<Any>()

    fun onCwmGuestConnected(sessionId: String, clientId: ClientId, guestsCount: Int, permissions: Map<String, String>,
                            transportType: jU, unattended: Boolean) {
      events.add(GuestConnected(sessionId, clientId, guestsCount, permissions, transportType, unattended))
    }

    fun onCwmGuestDisconnected(sessionId: String?, clientId: ClientId, guestsCount: Int, durationMinutes: Int) {
      events.add(GuestDisconnected(sessionId, clientId, guestsCount, durationMinutes))
    }
  }
}
