// Stand-in for the host IDE: background work bound to lifetimes and coroutine scopes.
package com.intellij.openapi.rd.util

import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

object RdCoroutineHost {
  fun init() {}
}

val Project.lifetime: Lifetime
  get() = componentLifetime

private fun Lifetime.coroutineScope(): CoroutineScope {
  val job = SupervisorJob()
  onTermination { job.cancel() }
  return CoroutineScope(job + Dispatchers.Default)
}

fun Lifetime.launchBackground(action: suspend CoroutineScope.() -> Unit): Job = coroutineScope().launch(block = action)

/**
 * Ignores project, title and cancellable and shows no progress; the platform's helper runs the
 * action under a titled progress indicator.
 */
fun <T> Lifetime.startWithBackgroundProgressAsync(project: Project, title: String, cancellable: Boolean,
                                                  action: suspend CoroutineScope.() -> T): Deferred<T> =
  coroutineScope().async(block = action)

fun <T> CoroutineScope.startChildBackgroundAsync(action: suspend CoroutineScope.() -> T): Deferred<T> =
  async(Dispatchers.Default, block = action)

fun CoroutineScope.launchChildBackground(action: suspend CoroutineScope.() -> Unit): Job = launch(Dispatchers.Default, block = action)
