/*
 * The message-bus contract for the end of a session: each subscriber gets the reason text and the
 * holder of the session that ended.
 */
package com.intellij.cwm.plugin.session

import com.intellij.cwm.plugin.licensing.SessionHolder
import com.intellij.util.messages.Topic

interface CodeWithMeSessionListener {
  fun sessionEnded(reason: String, holder: SessionHolder)

  companion object {
    @JvmField
    val TOPIC = Topic(CodeWithMeSessionListener::class.java)
  }
}
