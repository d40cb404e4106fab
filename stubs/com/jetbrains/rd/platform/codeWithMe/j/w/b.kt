// Stand-in for the host IDE: the wire of a guest identified by e-mail, whose transport info carries that identity.
package com.jetbrains.rd.platform.codeWithMe.j.w

import com.jetbrains.codeWithMe.N.jU
import com.jetbrains.rd.platform.codeWithMe.j.N.w.d
import com.jetbrains.rd.platform.codeWithMe.j.x

class EmailTransportInfo(transportType: jU, val email: String, private val subject: String) : d(transportType) {
  fun v() = subject
}

class b(private val transportInfo: EmailTransportInfo) : x(transportInfo) {
  override fun j() = transportInfo
}
