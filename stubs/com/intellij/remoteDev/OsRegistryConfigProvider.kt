// Stand-in for the host IDE: reads settings from the OS registry folder it is given; none are set here.
package com.intellij.remoteDev

class OsRegistryConfigProvider(val folder: String)
