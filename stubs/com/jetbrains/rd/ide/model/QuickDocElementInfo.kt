// Stand-in for the host IDE's protocol model: the documentation of an element.
package com.jetbrains.rd.ide.model

data class QuickDocElementInfo(val text: String)
