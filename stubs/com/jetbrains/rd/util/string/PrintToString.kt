// Stand-in for the host IDE's protocol library: prints a value.
package com.jetbrains.rd.util.string

fun Any?.printToString(): String = toString()
