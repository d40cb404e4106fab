// Stand-in for the host IDE's actions: an action updates its presentation and is performed on a click.
package com.intellij.openapi.actionSystem

enum class ActionUpdateThread { BGT, EDT }

class Presentation {
  var isEnabledAndVisible = true
}

class AnActionEvent(val presentation: Presentation)

abstract class AnAction {
  open fun update(e: AnActionEvent) {}

  abstract fun actionPerformed(e: AnActionEvent)

  open fun getActionUpdateThread() = ActionUpdateThread.EDT
}
