// Stand-in for the lobby (the relay server, which can't be had here): a session's connection to the lobby,
// which records the guest-connected and guest-disconnected reports it receives.
package com.intellij.codeWithMe.j

import com.jetbrains.codeWithMe.N.jU
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class K(val sessionId: String) {
  data class GuestConnected(val transportType: jU, val installId: String, val moniker: String?, val subject: String?)

  data class GuestDisconnected(val transportType: jU, val durationMillis: Long, val reason: String, val installId: String,
                               val moniker: String?, val subject: String?)

  val reports = CopyOnWriteArrayList<Any>()

  // The lobby refuses this many reports before it answers again.
  val unavailableAnswers = AtomicInteger()

  fun j(transportType: jU, installId: String, moniker: String?, subject: String?) =
    report(GuestConnected(transportType, installId, moniker, subject))

  fun j(transportType: jU, durationMillis: Long, reason: String, installId: String, moniker: String?, subject: String?) =
    report(GuestDisconnected(transportType, durationMillis, reason, installId, moniker, subject))

  private fun report(report: Any) {
    if (unavailableAnswers.getAndUpdate { maxOf(it - 1, 0) } > 0) throw IOException("lobby unavailable")
    reports.add(report)
  }
}
