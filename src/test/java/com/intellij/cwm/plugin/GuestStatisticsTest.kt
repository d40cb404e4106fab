/*
 * Checks that a guest's connection and disconnection reach both the usage log and the lobby's
 * reports, that the report gets through a lobby that fails twice, and that without a relay session
 * an error is logged and no usage event is added. Each test opens its own project and disposes it
 * afterwards.
 */
package com.intellij.cwm.plugin

import com.intellij.codeWithMe.j.K
import com.intellij.cwm.plugin.licensing.RelaySessionService
import com.intellij.cwm.plugin.statistics.CwmGuestsConnectionStatisticsManager
import com.intellij.cwm.plugin.statistics.CwmSessionStatisticsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.codeWithMe.N.jU
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector.GuestConnected
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector.GuestDisconnected
import example.PluginHost
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GuestStatisticsTest {
  private val project = PluginHost.openProject("statistics")
  private val relay = RelaySessionService.getInstance(project)
  private val guests = project.service<CwmSessionStatisticsManager>()

  @AfterEach
  fun close() = project.dispose()

  /**
   * Starts the relay session and waits for it, then returns the object that collects the reports
   * sent through the session's lobby client connection.
   */
  private fun lobby(): K {
    relay.startSessionInBackground().toCompletableFuture().get()
    return relay.sessionHolder!!.clientConnection!!.N()
  }

  @Test
  fun `a guest's connection and disconnection reach the usage log and the lobby`() {
    val lobby = lobby()
    val guest = PluginHost.connectGuest(project, "alice", jU.Relay)
    val statistics = guest.service<CwmGuestsConnectionStatisticsManager>()
    statistics.onGuestConnected()
    assertTrue(PluginHost.waitFor { guests.currentGuestsCount == 1 })
    // The expected connected event carries the session id, the guest's client id, a guest count of
    // 1, the READ_ONLY permission map, the transport and a false flag.
    assertEquals(GuestConnected(relay.sessionId!!, guest.clientId, 1, mapOf("permissions" to "READ_ONLY"), jU.Relay, false),
                 CodeWithMeLifecycleLogger.events.last())
    // The lobby report repeats what PluginHost.connectGuest put on the guest's wire: transport,
    // install id "install-alice", name and subject.
    assertEquals(K.GuestConnected(jU.Relay, "install-alice", "alice", "subject-alice"), lobby.reports.single())

    statistics.onGuestDisconnected()
    assertTrue(PluginHost.waitFor { guests.currentGuestsCount == 0 })
    assertEquals(GuestDisconnected(relay.sessionId, guest.clientId, 1, 0), CodeWithMeLifecycleLogger.events.last())
    val report = lobby.reports.last() as K.GuestDisconnected
    assertEquals(listOf(jU.Relay, "install-alice", "alice", "subject-alice"),
                 listOf(report.transportType, report.installId, report.moniker, report.subject))
    // The duration is only checked to lie between 0 and 60 seconds, since the real time between
    // connect and disconnect varies from run to run.
    assertTrue(report.durationMillis in 0..60_000)
  }

  @Test
  fun `a lobby that fails twice still gets the report`() {
    val lobby = lobby()
    // The lobby is set to answer the first two requests as unavailable, so the report arrives only
    // if the sender retries at least twice.
    lobby.unavailableAnswers.set(2)
    PluginHost.connectGuest(project, "bob", jU.DirectTcp).service<CwmGuestsConnectionStatisticsManager>().onGuestConnected()
    assertTrue(PluginHost.waitFor { lobby.reports.isNotEmpty() })
    // Both unavailable answers are used up, which shows the report went through on a later
    // attempt.
    assertEquals(0, lobby.unavailableAnswers.get())
  }

  @Test
  fun `without a relay session an error is logged and nothing is reported`() {
    // The error count and event count are recorded before the guest connects, so only what this
    // test causes is measured.
    val errors = Logger.errorCount.get()
    val events = CodeWithMeLifecycleLogger.events.size
    val statistics = PluginHost.connectGuest(project, "carol", jU.Relay).service<CwmGuestsConnectionStatisticsManager>()
    statistics.onGuestConnected()
    // The guest is still counted even without a relay session.
    assertTrue(PluginHost.waitFor { guests.currentGuestsCount == 1 })
    statistics.onGuestDisconnected()
    assertTrue(Logger.errorCount.get() > errors)
    // No usage event was added, while the error count grew.
    assertEquals(events, CodeWithMeLifecycleLogger.events.size)
  }
}
