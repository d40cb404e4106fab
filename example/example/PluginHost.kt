// The example plays the host IDE's part: it opens a project with the plug-in's classes wired as
// META-INF/plugin.xml declares them, and connects guests to it.
package example

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.host.ProjectHostService
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.util.messages.Topic
import com.jetbrains.codeWithMe.N.jU
import com.jetbrains.rd.platform.codeWithMe.j.w.EmailTransportInfo
import com.jetbrains.rd.platform.codeWithMe.j.w.b
import kotlinx.coroutines.runBlocking
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Parsed once, the first time the object is used; if META-INF/plugin.xml is missing from the
 * classpath the stream is null and parsing throws.
 */
object PluginHost {
  private val descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder()
    .parse(PluginHost::class.java.getResourceAsStream("/META-INF/plugin.xml")).documentElement

  /**
   * Finds matching elements at any depth and returns them in document order.
   */
  private fun elements(tag: String): List<Element> =
    descriptor.getElementsByTagName(tag).let { nodes -> (0 until nodes.length).map { nodes.item(it) as Element } }

  /**
   * Picks the first declared constructor whose parameter count matches, without checking parameter
   * types, so a class with two constructors of the same arity could get either one.
   */
  private fun create(className: String, vararg args: Any): Any =
    Class.forName(className).declaredConstructors.first { it.parameterCount == args.size }.newInstance(*args)

  /** Opens a project: project listeners subscribed, preloaded services made, startup activities run. */
  fun openProject(name: String): Project {
    val project = Project(name)
    for (listener in elements("listener")) {
      @Suppress("UNCHECKED_CAST")
      val topic = Class.forName(listener.getAttribute("topic")).fields.first { it.type == Topic::class.java }.get(null) as Topic<Any>
      project.messageBus.connect().subscribe(topic, create(listener.getAttribute("class"), project))
    }
    // Only services marked preload="true" are created now; the others are made the first time
    // someone asks for them.
    for (service in elements("projectService").filter { it.getAttribute("preload") == "true" }) {
      project.getService(Class.forName(service.getAttribute("serviceImplementation")))
    }
    for (activity in elements("postStartupActivity")) {
      // runBlocking waits for each activity to finish, so the activities run one after another in
      // descriptor order and openProject returns only after all of them.
      runBlocking { (create(activity.getAttribute("implementation")) as ProjectActivity).execute(project) }
    }
    return project
  }

  fun action(): AnAction = create(elements("action").single().getAttribute("class")) as AnAction

  /** Connects a guest identified by e-mail: its session, and its wire in the host's connection manager. */
  fun connectGuest(project: Project, name: String, transportType: jU): ClientProjectSession {
    val session = project.service<ClientSessionsManager>().connect(ClientId(name), name)
    val wire = b(EmailTransportInfo(transportType, "$name@example.org", "subject-$name"))
    ProjectHostService.getInstance(project).getConnectionManager().connect(session.clientId, wire, "install-$name")
    return session
  }

  /**
   * Polls every 20 ms for up to 15 seconds and returns false on timeout rather than throwing; the
   * condition is always checked at least once.
   */
  fun waitFor(condition: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + 15_000
    while (!condition()) {
      if (System.currentTimeMillis() > deadline) return false
      Thread.sleep(20)
    }
    return true
  }
}
