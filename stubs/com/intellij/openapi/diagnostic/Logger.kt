// Stand-in for the host IDE's logger: prints to standard error and counts the errors logged.
package com.intellij.openapi.diagnostic

import java.util.concurrent.atomic.AtomicInteger

class Logger(private val category: String) {
  /**
   * Drops the message; the platform's logger writes it when the debug level is on.
   */
  fun debug(message: String) {}

  fun info(message: String) = print("INFO", message, null)

  fun warn(message: String, t: Throwable? = null) = print("WARN", message, t)

  fun error(message: String, t: Throwable? = null) {
    errorCount.incrementAndGet()
    print("ERROR", message, t)
  }

  fun error(t: Throwable) = error(t.toString(), t)

  private fun print(level: String, message: String, t: Throwable?) {
    System.err.println("[$level] $category: $message" + (t?.let { " ($it)" } ?: ""))
  }

  companion object {
    @JvmStatic
    val errorCount = AtomicInteger()

    @JvmStatic
    fun getInstance(category: Class<*>) = Logger(category.simpleName)
  }
}

inline fun Logger.debug(message: () -> String) = debug(message())

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

inline fun <reified T : Any> T.thisLogger(): Logger = Logger.getInstance(T::class.java)

fun <T> Result<T>.getOrLogException(logger: Logger): T? = onFailure { logger.error(it) }.getOrNull()
