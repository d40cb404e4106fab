/*
 * Fixed values for licence handling: three text prefixes that tell the licence forms apart, two
 * root-certificate values, and a stamp timeout of one hour, computed as 3,600,000 milliseconds.
 */
package com.intellij.cwm.plugin.licensing

import java.util.concurrent.TimeUnit

/** Prefixes of the licence forms, and the roots a confirmation stamp's certificate must chain to (none here). */
object LicenseConstants {
  fun keyPrefix() = "key:"

  fun stampPrefix() = "stamp:"

  fun eapPrefix() = "eap:"

  fun firstRootCertificate() = ""

  fun secondRootCertificate() = ""

  fun stampTimeout() = TimeUnit.HOURS.toMillis(1)
}
