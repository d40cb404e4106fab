// Stand-in for the host IDE: the name a guest identified by e-mail is shown under.
package com.jetbrains.rd.platform.codeWithMe.util

import com.jetbrains.rd.platform.codeWithMe.j.w.EmailTransportInfo

fun getUserMoniker(identity: EmailTransportInfo): String = identity.email.substringBefore('@')
