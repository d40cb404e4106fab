// Stand-in for the host IDE's licence checks. A licence key is never valid here. The certificate path
// validator parses the root certificates it is given and accepts only a certificate signed by one of them.
package com.jetbrains.codeWithMe.license

import java.security.cert.Certificate
import java.security.cert.CertificateFactory

class LicenseKey(private val key: String) {
  fun isInvalidFor(productCode: String) = true
}

class CertificatePathValidator(private val rootCertificates: List<ByteArray>) {
  class Result(private val certificate: Certificate) {
    fun getCertificate() = certificate
  }

  fun validate(certificate: ByteArray, hashes: List<ByteArray>, checkRevocation: Boolean): Result {
    val factory = CertificateFactory.getInstance("X.509")
    val roots = rootCertificates.map { factory.generateCertificate(it.inputStream()) }
    val parsed = factory.generateCertificate(certificate.inputStream())
    check(roots.any { root -> runCatching { parsed.verify(root.publicKey) }.isSuccess }) { "certificate is not signed by a root" }
    return Result(parsed)
  }
}
