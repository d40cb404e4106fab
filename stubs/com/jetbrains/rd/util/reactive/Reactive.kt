// Stand-in for the host IDE's reactive values: lists, properties and signals with their events.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

open class Signal<T> {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    handlers.add(handler)
    lifetime.onTermination { handlers.remove(handler) }
  }

  fun fire(value: T) = handlers.forEach { it(value) }
}

interface IViewableList<T> : List<T> {
  class Event<T>(val added: T?, val removed: T?)

  fun advise(lifetime: Lifetime, handler: (Event<T>) -> Unit)
}

class ViewableList<T>(private val storage: MutableList<T> = CopyOnWriteArrayList()) : IViewableList<T>, List<T> by storage {
  private val changes = Signal<IViewableList.Event<T>>()

  /**
   * Unlike rd's ViewableList, advising does not first replay the current elements as add events.
   * Only later changes reach the handler.
   */
  override fun advise(lifetime: Lifetime, handler: (IViewableList.Event<T>) -> Unit) = changes.advise(lifetime, handler)

  fun add(element: T) {
    storage.add(element)
    changes.fire(IViewableList.Event(element, null))
  }

  fun remove(element: T) {
    if (storage.remove(element)) changes.fire(IViewableList.Event(null, element))
  }
}

class Property<T>(initial: T) {
  private val changes = Signal<T>()

  var value: T = initial
    set(newValue) {
      if (field == newValue) return
      field = newValue
      changes.fire(newValue)
    }

  fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    changes.advise(lifetime, handler)
    handler(value)
  }
}

fun Property<Boolean>.whenFalse(lifetime: Lifetime, action: (Lifetime) -> Unit) = advise(lifetime) { if (!it) action(lifetime) }
