package com.intellij.cwm.plugin.following.quickDoc

import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.QuickDocElementInfo
import com.jetbrains.rd.util.lifetime.isNotAlive

/**
 * Passes the received element info on to [result], unless the host's service lifetime has already ended.
 **/
internal class FetchDocumentationCallback(
  private val host: BackendQuickDocHost,
  private val result: RdTask<QuickDocElementInfo>,
) : (QuickDocElementInfo) -> Unit {
  override fun invoke(info: QuickDocElementInfo) {
    if (BackendQuickDocHost.requestKey() != null && host.serviceLifetime.isNotAlive) return
    result.set(info)
  }
}
