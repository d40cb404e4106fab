// Stand-in for the host IDE: a wire's transport info: its transport type and the wire's current state.
package com.jetbrains.rd.platform.codeWithMe.j.N.w

import com.jetbrains.codeWithMe.N.jU

open class d(private val transportType: jU) {
  @Volatile
  var value: Any? = null

  fun j() = transportType
}
