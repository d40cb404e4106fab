/*
 * Counts the project's connected guests in an atomic integer, so several threads can count at once
 * without losing updates.
 */
package com.intellij.cwm.plugin.statistics

import com.intellij.openapi.components.Service
import java.util.concurrent.atomic.AtomicInteger

/** Counts the guests connected to the project's session. */
@Service(Service.Level.PROJECT)
class CwmSessionStatisticsManager {
  private val guests = AtomicInteger()

  val currentGuestsCount: Int
    get() = guests.get()

  fun guestConnected() {
    guests.incrementAndGet()
  }

  fun guestDisconnected() {
    // Has no floor, so one disconnect too many makes the count negative.
    guests.decrementAndGet()
  }
}
