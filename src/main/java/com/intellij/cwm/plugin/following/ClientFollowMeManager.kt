/*
 * Gives each session a front to the project-wide FollowMeManager with that session's user as the
 * leader: a request names only the follower, and stopping drops every follower of this leader at
 * once.
 */
package com.intellij.cwm.plugin.following

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service

/** The following requests addressed to the user of [session], the leader. */
class ClientFollowMeManager(private val session: ClientProjectSession) {
  private val followMeManager: FollowMeManager
    get() = FollowMeManager.getInstance(session.project)

  fun requestFollowing(who: ClientProjectSession, force: Boolean) {
    followMeManager.follow(who.clientId, session.clientId, force)
  }

  fun requestStopFollowing() {
    followMeManager.stopFollowing(session.clientId)
  }

  companion object {
    @JvmStatic
    fun getInstance(session: ClientProjectSession): ClientFollowMeManager = session.service()
  }
}
