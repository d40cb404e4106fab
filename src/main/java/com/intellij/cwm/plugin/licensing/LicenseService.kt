/*
 * A stateless project service; the part that matters is the static list of two product codes, in
 * the order host then guest.
 */
package com.intellij.cwm.plugin.licensing

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class LicenseService(private val project: Project) {
  companion object {
    // the product codes whose confirmation stamps are checked
    @JvmStatic
    fun getLicenseEntries(): List<String> = listOf("SESSION_HOST", "SESSION_GUEST")
  }
}
