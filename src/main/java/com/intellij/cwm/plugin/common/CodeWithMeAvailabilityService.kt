/*
 * Availability is just the current result of the licence check, asked again on every call.
 */
package com.intellij.cwm.plugin.common

import com.intellij.cwm.plugin.licensing.LicenseVerifier

object CodeWithMeAvailabilityService {
  fun isAvailable(): Boolean = LicenseVerifier.checkLicense()
}
