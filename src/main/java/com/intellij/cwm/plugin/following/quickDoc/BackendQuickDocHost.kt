/*
 * Hands out per-request callbacks that carry a quick documentation answer to an RdTask; each
 * callback is built with this service, whose lifetime comes from LifetimedService. The companion
 * creates a one-slot array when the class loads and returns it through requestKey.
 */
package com.intellij.cwm.plugin.following.quickDoc

import com.intellij.openapi.components.Service
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.QuickDocElementInfo
import com.jetbrains.rd.platform.util.idea.LifetimedService

/** Answers quick documentation requests: the info fetched for a request reaches its task while the service lives. */
@Service(Service.Level.PROJECT)
class BackendQuickDocHost : LifetimedService() {
  /**
   * Each call makes a new callback tied to this service and the given task, so the task to answer
   * is fixed when the callback is created, not when it is invoked.
   */
  fun fetchDocumentation(result: RdTask<QuickDocElementInfo>): (QuickDocElementInfo) -> Unit = FetchDocumentationCallback(this, result)

  companion object {
    // Filled when the class loads; callbacks check the service lifetime while it is set.
    private var requestKey: Array<String?>? = null

    init {
      // The array is created only when the field is still null, which is the case the first time
      // the class loads.
      if (requestKey() == null) {
        requestKey = arrayOfNulls(1)
      }
    }

    @JvmStatic
    fun requestKey(): Array<String?>? {
      return requestKey
    }
  }
}
