/*
 * Decides each guest's access level and turns a level into statistics data.
 */
package com.intellij.cwm.plugin.permissions

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

enum class CwmPermissionLevel { READ_ONLY, FULL_ACCESS }

/** Each guest's access level; a guest starts read-only. */
@Service(Service.Level.PROJECT)
class CwmSharedPermissionManager(private val project: Project) {
  /**
   * Returns READ_ONLY for every session, so every guest is read-only here.
   */
  fun getClientPermissionModel(session: ClientProjectSession): CwmPermissionLevel = CwmPermissionLevel.READ_ONLY

  companion object {
    @JvmStatic
    fun getInstance(project: Project): CwmSharedPermissionManager = project.service()
  }
}

/**
 * For example, READ_ONLY becomes the one entry permissions = READ_ONLY, the map
 * GuestStatisticsTest expects in a guest-connected event.
 */
fun CwmPermissionLevel.toStatisticsData(): Map<String, String> = mapOf("permissions" to name)
