// Stand-in for the host IDE's lifetimes: nested lifetimes with termination actions.
package com.jetbrains.rd.util.lifetime

import java.util.concurrent.CopyOnWriteArrayList

open class Lifetime {
  internal var terminated = false
  private val actions = CopyOnWriteArrayList<() -> Unit>()

  fun onTermination(action: () -> Unit) {
    if (terminated) action() else actions.add(action)
  }

  fun createNested(): LifetimeDefinition = LifetimeDefinition().also { nested -> onTermination { nested.terminate() } }

  protected fun runTermination() {
    synchronized(this) {
      if (terminated) return
      terminated = true
    }
    // An action that throws here skips the later actions; rd's lifetimes log the exception and run
    // the rest.
    actions.reversed().forEach { it() }
    actions.clear()
  }

  companion object {
    val Eternal: Lifetime = Lifetime()
  }
}

class LifetimeDefinition : Lifetime() {
  fun terminate() = runTermination()
}

class SequentialLifetimes(private val parent: Lifetime) {
  private var current: LifetimeDefinition? = null

  fun next(): Lifetime {
    current?.terminate()
    return parent.createNested().also { current = it }
  }
}

val Lifetime.isAlive: Boolean get() = !terminated
val Lifetime.isNotAlive: Boolean get() = terminated
