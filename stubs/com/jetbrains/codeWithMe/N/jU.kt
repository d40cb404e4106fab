// Stand-in for the host IDE: the transport type of a guest's connection.
package com.jetbrains.codeWithMe.N

enum class jU { DirectTcp, Relay }
