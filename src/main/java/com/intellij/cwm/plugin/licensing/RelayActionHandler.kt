/*
 * Starts relay sessions, either for one project or for every project open at the moment of the
 * call.
 */
package com.intellij.cwm.plugin.licensing

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager

/** Starts the relay session of a project, or of every open project. */
class RelayActionHandler {
  fun handle(project: Project?) {
    // A null project means every open project, taken as a snapshot so projects opened later are
    // not included.
    val projects = if (project != null) listOf(project) else ProjectManager.getInstance().openProjects.toList()
    for (each in projects) {
      // The result of each start is not awaited, so handle returns while the sessions are still
      // starting.
      RelaySessionService.getInstance(each).startSessionInBackground()
    }
  }

  companion object {
    @JvmField
    val DEFAULT = RelayActionHandler()
  }
}
