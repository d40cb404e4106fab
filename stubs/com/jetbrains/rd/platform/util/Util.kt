// Stand-in for the host IDE: a project's lifetime, and the protocol's logger factory.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.ILoggerFactory
import com.jetbrains.rd.util.lifetime.Lifetime

val Project.lifetime: Lifetime
  get() = componentLifetime

object IdeaRdLoggerFactor : ILoggerFactory
