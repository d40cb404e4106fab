/*
 * Records who follows whom as a map from follower to leader, so each follower has at most one
 * leader. Every change is followed by a resync of UserManager's follower list, which holds exactly
 * the users whose leader is the local client.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdClientId
import com.jetbrains.codeWithMe.model.RdUserModel
import java.util.concurrent.ConcurrentHashMap

/** Who follows whom in the project; the local user's followers are mirrored in [UserManager.followers]. */
@Service(Service.Level.PROJECT)
class FollowMeManager(private val project: Project) {
  // follower -> leader
  private val leaders = ConcurrentHashMap<ClientId, ClientId>()

  /**
   * A null leader is never followed, and a follower with no entry in the map follows nobody.
   */
  fun isFollowing(follower: ClientId, leader: ClientId?): Boolean = leader != null && leaders[follower] == leader

  fun isHostFollowingClient(clientId: ClientId): Boolean = isFollowing(ClientId.localId, clientId)

  /**
   * Builds a new model on every call; the follower-list sync below relies on RdUserModel equality
   * to match these new objects against the ones already in the list.
   */
  fun getUser(clientId: ClientId) = RdUserModel(RdClientId(clientId.value))

  /** [follower] starts following [leader]; one already following someone else switches only with [force]. */
  fun follow(follower: ClientId, leader: ClientId, force: Boolean) {
    val current = leaders[follower]
    // For example, alice following the host and asking for bob without force keeps the host; with
    // force, or when she follows nobody or already follows bob, the entry is written.
    if (current != null && current != leader && !force) return
    leaders[follower] = leader
    updateFollowers()
  }

  fun stopFollowing(leader: ClientId) {
    // Removing through the values view deletes the whole map entry, so every follower of this
    // leader is released at once.
    leaders.values.removeIf { it == leader }
    updateFollowers()
  }

  /**
   * Synchronized so two concurrent resyncs cannot mix their removals and additions in the shared
   * list.
   */
  @Synchronized
  private fun updateFollowers() {
    val followers = UserManager.getInstance(project).followers
    val expected = leaders.filterValues { it == ClientId.localId }.keys.map(::getUser)
    // Only the difference is applied, stale entries first and then missing ones, so subscribers of
    // the list see only real changes rather than a full clear and refill.
    followers.filter { it !in expected }.forEach(followers::remove)
    expected.filter { it !in followers }.forEach(followers::add)
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): FollowMeManager = project.service()
  }
}
