/*
 * A project service that owns one host connection manager, created with the service, so every
 * caller of getConnectionManager within a project gets the same instance, the one
 * PluginHost.connectGuest registers guest wires on.
 */
package com.intellij.cwm.plugin.host

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.rdserver.j.jc

/** Holds the project's host connection manager. */
@Service(Service.Level.PROJECT)
class ProjectHostService(private val project: Project) {
  private val connectionManager = jc()

  fun getConnectionManager(): jc = connectionManager

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ProjectHostService = project.service()
  }
}
