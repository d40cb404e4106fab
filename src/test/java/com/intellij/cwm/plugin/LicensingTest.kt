/*
 * Checks licensing against the host classes used in these tests: licence entries exist but none is
 * confirmed, so both checks fail. The action then hides itself, yet when performed anyway it still
 * starts a relay session for every open project, and each session keeps the lobby's session id.
 */
package com.intellij.cwm.plugin

import com.intellij.cwm.plugin.licensing.LicenseService
import com.intellij.cwm.plugin.licensing.LicenseVerifier
import com.intellij.cwm.plugin.licensing.RelaySessionService
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import example.PluginHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LicensingTest {
  @Test
  fun `no licence entry is confirmed`() {
    assertTrue(LicenseService.getLicenseEntries().isNotEmpty())
    assertFalse(LicenseVerifier.checkLicense())
    assertFalse(LicenseVerifier.hasLicenseEntry())
  }

  @Test
  fun `the action is hidden without a licence and starts the relay session of every open project`() {
    val projects = listOf(PluginHost.openProject("first"), PluginHost.openProject("second"))
    val action = PluginHost.action()
    val event = AnActionEvent(Presentation())
    action.update(event)
    assertFalse(event.presentation.isEnabledAndVisible)

    action.actionPerformed(event)
    for (project in projects) {
      val relay = RelaySessionService.getInstance(project)
      // The session starts in the background, so the test polls until the join link is set before
      // it compares the ids.
      assertTrue(PluginHost.waitFor { relay.sessionUri != null })
      assertEquals(relay.sessionId, relay.sessionHolder!!.clientConnection!!.response.sessionId)
      project.dispose()
    }
  }
}
