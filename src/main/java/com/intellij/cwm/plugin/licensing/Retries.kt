/*
 * Retries a suspending block with a fixed pause between attempts and logs each caught failure.
 */
package com.intellij.cwm.plugin.licensing

import kotlinx.coroutines.delay

/** Runs [block] up to [times] times, waiting [delaySeconds] after each failure; the last failure is rethrown. */
suspend fun <T> RelaySessionService.Companion.withRetries(delaySeconds: Double, times: Int, block: suspend () -> T): T {
  // With times = 3, attempts 1 and 2 are caught, logged as "attempt 1 of 3" and "attempt 2 of 3",
  // and each followed by a pause; the third attempt runs outside the try, so its failure reaches
  // the caller.
  repeat(times - 1) { attempt ->
    try {
      return block()
    }
    catch (e: Exception) {
      LOG.warn("attempt ${attempt + 1} of $times failed: ${e.message}")
      // The pause is in whole milliseconds, so 1.5 seconds waits 1,500 ms and any fraction of a
      // millisecond is dropped.
      delay((delaySeconds * 1000).toLong())
    }
  }
  return block()
}
