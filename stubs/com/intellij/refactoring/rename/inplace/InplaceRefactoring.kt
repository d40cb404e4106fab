// Stand-in for the host IDE: in-place refactoring's headless setting.
package com.intellij.refactoring.rename.inplace

class InplaceRefactoring {
  companion object {
    private var showBalloonInHeadlessMode = false

    @JvmStatic
    fun setShowBalloonInHeadlessMode(show: Boolean) {
      // Stored, never read; the platform reads it.
      showBalloonInHeadlessMode = show
    }
  }
}
