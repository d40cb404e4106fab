/*
 * Holds per-project user state that other classes change: a live list of the local user's
 * followers, which FollowMeManager keeps up to date, and a flag that starts true and turns false
 * when a session-ended message arrives on the project's bus.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.cwm.plugin.licensing.SessionHolder
import com.intellij.cwm.plugin.session.CodeWithMeSessionListener
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList

/** The local user's followers, and whether the session still runs. */
@Service(Service.Level.PROJECT)
class UserManager(private val project: Project) {
  /**
   * FollowMeManager edits this list in place, so anyone holding a reference sees followers come
   * and go without fetching it again.
   */
  val followers = ViewableList<RdUserModel>()
  val sessionEnabled = Property(true)

  init {
    project.messageBus.connect().subscribe(CodeWithMeSessionListener.TOPIC, object : CodeWithMeSessionListener {
      override fun sessionEnded(reason: String, holder: SessionHolder) {
        // Nothing in this class sets the flag back to true, so after one session end it stays
        // false for the life of the service.
        sessionEnabled.value = false
      }
    })
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): UserManager = project.service()
  }
}
