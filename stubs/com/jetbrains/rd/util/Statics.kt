// Stand-in for the host IDE's protocol library: static values per type, pushed and read back.
package com.jetbrains.rd.util

import kotlin.reflect.KClass

interface ILoggerFactory

class Statics<T : Any> {
  private val stack = ArrayDeque<T>()

  /**
   * Nothing here ever pops. In rd, push returns a Closeable that pops the value again.
   */
  fun push(value: T) = stack.addLast(value)

  companion object {
    private val all = HashMap<KClass<*>, Statics<*>>()

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> of(type: KClass<T>): Statics<T> = synchronized(all) { all.getOrPut(type) { Statics<T>() } as Statics<T> }
  }
}
