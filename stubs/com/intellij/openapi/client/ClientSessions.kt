// Stand-in for the host IDE: the project's client sessions (the local user's and the guests'),
// each a container of per-session services.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

enum class ClientKind { LOCAL, REMOTE, GUEST }

class ClientProjectSession(val project: Project, val clientId: ClientId, val name: String) : ComponentManager() {
  val isLocal: Boolean
    get() = clientId == ClientId.localId

  override fun toString() = name
}

class ClientSessionsManager(private val project: Project) {
  private val sessions = CopyOnWriteArrayList(listOf(ClientProjectSession(project, ClientId.localId, "local")))

  /**
   * Any kind other than LOCAL gives every non-local session here, so REMOTE and GUEST return the
   * same list, while the platform separates guests from other remote clients.
   */
  fun getSessions(kind: ClientKind): List<ClientProjectSession> = sessions.filter { it.isLocal == (kind == ClientKind.LOCAL) }

  fun connect(clientId: ClientId, name: String) = ClientProjectSession(project, clientId, name).also { sessions.add(it) }

  companion object {
    @JvmStatic
    fun getProjectSession(project: Project, clientId: ClientId): ClientProjectSession? =
      project.service<ClientSessionsManager>().sessions.firstOrNull { it.clientId == clientId }

    @JvmStatic
    fun getProjectSessions(project: Project, kind: ClientKind) = project.service<ClientSessionsManager>().getSessions(kind)
  }
}

object ClientSessionsUtil {
  fun session(project: Project, clientId: ClientId): ClientProjectSession = ClientSessionsManager.getProjectSession(project, clientId)!!
}
