/*
 * A project service that owns one ProtocolChecker, made together with the service, so every caller
 * in the project shares the same instance through getInstance.
 */
package com.intellij.cwm.plugin.host.util

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.rdserver.core.ProtocolChecker

@Service(Service.Level.PROJECT)
class CodeWithMeUtil(private val project: Project) {
  val protocolChecker = ProtocolChecker()

  companion object {
    @JvmStatic
    fun getInstance(project: Project): CodeWithMeUtil = project.service()
  }
}
