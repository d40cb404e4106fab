// Stand-in for the host IDE: a guest's wire, which knows its transport info; r is the state of a wire whose end is unknown.
package com.jetbrains.rd.platform.codeWithMe.j

import com.jetbrains.rd.platform.codeWithMe.j.N.w.d

open class x(private val transportInfo: d) {
  open fun j() = transportInfo
}

class r
