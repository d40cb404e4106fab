/*
 * An IDE action that is shown only while CodeWithMeAvailabilityService reports availability, and
 * that hands off to RelayActionHandler.DEFAULT when run. The companion holds a shared three-slot
 * marker table, which is filled with nulls on class load and refilled after a run with no current
 * relay session.
 */
package com.intellij.cwm.plugin.availability

import com.intellij.cwm.plugin.common.CodeWithMeAvailabilityService
import com.intellij.cwm.plugin.common.actions.CWMBaseAction
import com.intellij.cwm.plugin.licensing.RelayActionHandler
import com.intellij.cwm.plugin.licensing.RelaySessionService
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware

class AvailabilityAction : AnAction(), CWMBaseAction, DumbAware {

    override fun update(e: AnActionEvent) {
        val markers = getMarkers()
        // Enabled and visible are set together, so an unavailable action is hidden rather than
        // greyed out.
        e.presentation.isEnabledAndVisible = CodeWithMeAvailabilityService.isAvailable()
        if (markers == null) {
            RelaySessionService.validate("GJwAD")
        }
    }

    override fun actionPerformed(e: AnActionEvent) {
        RelayActionHandler.DEFAULT.handle(null)
        if (RelaySessionService.current() == null) {
            setMarkers(arrayOfNulls(3))
        }
    }

    override fun getActionUpdateThread(): ActionUpdateThread {
        // Update runs off the UI thread, so these calls must not touch Swing.
        return ActionUpdateThread.BGT
    }

    companion object {
        // Shared marker table, created on class load and reset when no session is present.
        private var markerTable: Array<String?>? = null

        /**
         * The marker table stays non-null unless a caller passes null to setMarkers.
         */
        init {
            if (getMarkers() == null) {
                setMarkers(arrayOfNulls(3))
            }
        }

        @JvmStatic
        fun setMarkers(markers: Array<String?>?) {
            markerTable = markers
        }

        @JvmStatic
        fun getMarkers(): Array<String?>? {
            return markerTable
        }
    }
}
