// Stand-in for the host IDE: hands out session tokens.
package com.jetbrains.rd.platform.codeWithMe.auth

interface SessionTokenProvider
