// Stand-in for the host IDE's protocol: a task whose result is set once.
package com.jetbrains.rd.framework.impl

class RdTask<T> {
  @Volatile
  var result: T? = null
    private set

  /**
   * Unlike rd's RdTask, this keeps the bare value rather than an RdTaskResult.
   */
  fun set(value: T) {
    result = value
  }
}
