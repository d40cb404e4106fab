// Stand-in for the host IDE: the contents of a tool window, present once created.
package com.intellij.ui.content

class ContentManager
