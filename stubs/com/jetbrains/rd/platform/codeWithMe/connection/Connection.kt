// Stand-in for the host IDE: the host's certificate and why a session ended.
package com.jetbrains.rd.platform.codeWithMe.connection

class HostCertificate

class SessionEndReasonData(val reason: String)
