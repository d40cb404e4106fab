// Stand-in for the host IDE: a container (application, project, client session) whose services are
// made on first use from their constructor, and which holds a message bus, a lifetime and a coroutine scope.
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.util.messages.MessageBus
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

open class ComponentManager : Disposable {
  val messageBus = MessageBus()
  val componentLifetime = LifetimeDefinition()
  private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val services = LinkedHashMap<Class<*>, Any>()

  /**
   * Any class becomes a service here, annotated or not; the platform gives null for a class that
   * is neither registered nor annotated.
   */
  fun <T : Any> getService(serviceClass: Class<T>): T = synchronized(services) {
    serviceClass.cast(services[serviceClass] ?: create(serviceClass).also { services[serviceClass] = it })
  }

  private fun create(serviceClass: Class<*>): Any {
    val constructor = serviceClass.declaredConstructors.maxBy { it.parameterCount }
    constructor.isAccessible = true
    val args = constructor.parameterTypes.map { if (it == CoroutineScope::class.java) coroutineScope else this }
    return constructor.newInstance(*args.toTypedArray())
  }

  override fun dispose() {
    synchronized(services) { services.values.toList() }.filterIsInstance<Disposable>().forEach { it.dispose() }
    componentLifetime.terminate()
    coroutineScope.cancel()
  }
}

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)

inline fun <reified T : Any> service(): T = com.intellij.openapi.application.ApplicationManager.getApplication().getService(T::class.java)
