// Stand-in for the host IDE: an open project and the list of open projects.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManager
import java.util.concurrent.CopyOnWriteArrayList

class Project(val name: String) : ComponentManager() {
  /**
   * Creating a project here lists it as open at once; the platform opens projects through
   * ProjectManager.
   */
  init {
    ProjectManager.getInstance().projects.add(this)
  }

  override fun dispose() {
    ProjectManager.getInstance().projects.remove(this)
    super.dispose()
  }

  override fun toString() = name
}

class ProjectManager {
  internal val projects = CopyOnWriteArrayList<Project>()

  val openProjects: Array<Project>
    get() = projects.toTypedArray()

  companion object {
    private val instance = ProjectManager()

    @JvmStatic
    fun getInstance() = instance
  }
}

interface DumbAware
