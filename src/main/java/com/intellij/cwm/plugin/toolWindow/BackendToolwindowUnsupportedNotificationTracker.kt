/*
 * Shows a warning panel in the header of tool windows whose backend mode is unsupported, but only
 * while the project has followers and the tracker is enabled. The constructor sets up three
 * reactions. A tool-window-shown listener adds the panel to each window as it opens. A followers
 * subscription adds the panel to every unsupported window when followers appear and removes it
 * when they leave. A session-disabled handler clears the per-decorator KEY flag that records a
 * user's close action. The companion holds the static enable switch and a table of encoded
 * strings, decoded on demand for KEY's name and message keys.
 */
package com.intellij.cwm.plugin.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.licensing.RelaySessionService
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.ui.ClientProperty
import com.intellij.ui.EditorNotificationPanel
import com.intellij.util.ui.JBUI
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.reactive.IViewableList
import com.jetbrains.rd.util.reactive.whenFalse
import com.jetbrains.rdserver.CodeWithMePluginBundle
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider

class BackendToolwindowUnsupportedNotificationTracker(val project: Project) {
  companion object {
    @JvmStatic
    fun setDisabled(disabled: Boolean) {
      BackendToolwindowUnsupportedNotificationTracker.disabled = disabled
    }

    @JvmStatic
    fun isDisabled(): Boolean {
      return disabled
    }

    /**
     * Static, so one switch governs every tracker instance; hasFollowers reads it again on each
     * event, while the constructor reads it only once.
     */
    private var disabled = false

    @JvmStatic
    fun isEnabled(): Boolean {
      return !isDisabled()
    }

    // Per-position masks applied while unpacking the string table
    private val CHUNK_MASKS = intArrayOf(45, 74, 102, 10, 43, 116, 112)

    // Substitution table indexed by the first character of an encoded string
    private val SUBSTITUTION = intArrayOf(
      247, 64, 211, 155, 190, 154, 239, 118, 4, 196, 250, 207, 229, 198, 165, 151,
      157, 193, 141, 114, 127, 92, 149, 38, 66, 52, 130, 169, 236, 167, 82, 185,
      16, 214, 75, 136, 176, 44, 46, 251, 150, 170, 106, 57, 87, 178, 121, 242,
      208, 7, 107, 172, 8, 212, 184, 210, 101, 45, 146, 192, 234, 194, 166, 83,
      187, 54, 86, 171, 47, 73, 221, 90, 253, 77, 132, 237, 183, 6, 14, 201,
      180, 240, 189, 43, 131, 120, 103, 232, 110, 94, 68, 105, 74, 98, 55, 233,
      84, 49, 238, 85, 1, 100, 188, 152, 122, 96, 81, 108, 204, 19, 88, 182,
      134, 67, 244, 12, 241, 53, 144, 30, 97, 137, 119, 128, 2, 58, 111, 93,
      113, 5, 23, 69, 50, 217, 163, 220, 199, 223, 174, 37, 0, 143, 181, 91,
      129, 227, 245, 138, 203, 124, 161, 249, 40, 61, 104, 15, 173, 32, 235, 153,
      179, 27, 76, 20, 160, 71, 216, 95, 197, 248, 26, 28, 72, 142, 191, 42,
      156, 219, 164, 17, 139, 29, 24, 186, 202, 209, 145, 200, 218, 78, 254, 102,
      109, 133, 205, 162, 62, 99, 48, 225, 215, 123, 252, 10, 135, 195, 224, 33,
      65, 255, 21, 231, 89, 246, 228, 148, 39, 117, 51, 13, 79, 213, 60, 80,
      175, 36, 11, 3, 63, 126, 56, 41, 22, 70, 35, 125, 116, 31, 243, 59,
      230, 177, 159, 18, 168, 206, 140, 158, 25, 112, 115, 34, 9, 226, 147, 222
    )

    /**
     * Seven slots in each array: unpackStrings fills encodedStrings up front, and decodeString
     * fills decodedStrings lazily at the same index.
     */
    private val encodedStrings = arrayOfNulls<String>(7)
    private val decodedStrings = arrayOfNulls<String>(7)

    /**
     * Must run before KEY below, because companion properties initialize in source order and
     * decodeString reads encodedStrings; the second call continues at the index the first one
     * returned.
     */
    init {
      val count = unpackStrings("8JRZtNi\u0005kOwpY\u0005VVdht", 7, 92, 0)
      unpackStrings("WzbElmj203BpTVAu2PJgqD6h7tAdOR\u0005N4Xyt\u0005BzUJZ\u0005o9pMo", 30, 125, count)
    }

    val KEY: Key<Boolean> = Key.create(decodeString(1759561468, -1759567778, 1759572043))

    // Splits a packed string into length-prefixed chunks and stores them unmasked
    private fun unpackStrings(packed: String, firstLength: Int, mask: Int, start: Int): Int {
      var count = start
      var pos = 0
      var length = firstLength
      while (true) {
        val chars = packed.substring(pos, pos + length).toCharArray()
        for (i in chars.indices) {
          chars[i] = (chars[i].code xor (mask xor CHUNK_MASKS[i % 7])).toChar()
        }
        encodedStrings[count++] = String(chars).intern()
        pos += length
        // Returns the next free slot so that a following call appends after these entries.
        if (pos >= packed.length) return count
        // The character right after a chunk holds the next chunk's length as a char code, and it
        // is skipped rather than stored.
        length = packed[pos].code
        pos++
      }
    }

    // Decodes an entry of the string table once and caches the result
    private fun decodeString(selector: Int, seed: Int, salt: Int): String {
      // The three arguments combine into a table index; a repeated call returns the cached string
      // without reading encodedStrings again.
      val index = (selector xor salt xor 0x36b2) and 0xffff
      decodedStrings[index]?.let { return it }
      val chars = encodedStrings[index]!!.toCharArray()
      // Both running keys start from the low and second bytes of seed xor salt, each reduced by a
      // shift looked up from the first encoded character.
      val shift = SUBSTITUTION[chars[0].code and 0xff]
      val mixed = seed xor salt
      var even = ((mixed and 0xff) - shift) and 0xff
      var odd = (((mixed and 0xffff) ushr 8) - shift) and 0xff
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor even).toChar()
          // Each key is rotated right by three bits within a byte and then mixed with the
          // character just decoded, so key 0x81 becomes 0x30 before the xor; even and odd
          // positions keep separate chains.
          even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor odd).toChar()
          odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
        }
      }
      val result = String(chars).intern()
      decodedStrings[index] = result
      return result
    }
  }

  init {
    // Captured once; the RelaySessionService call at the end uses this snapshot, so a later
    // setDisabled does not affect it.
    val isEnabled = isEnabled()
    val connection = project.messageBus.connect()
    // Throws if the project has no local client session.
    val session = ClientSessionsManager.getProjectSession(project, ClientId.localId)!!
    connection.subscribe(
      ToolWindowManagerListener.TOPIC,
      object : ToolWindowManagerListener {
        override fun toolWindowShown(toolWindow: ToolWindow) {
          if (!hasFollowers()) return
          val mode = BackendToolWindowModeProvider.getBackendToolWindowMode(toolWindow.getId(), session)
          if (mode.isUnsupported) {
            addNotification(toolWindow)
          }
        }
      })
    // Shared with the followers callback so it acts only on transitions between no followers and
    // some followers; repeated list events then do not re-scan the tool windows.
    var isShown = false

    UserManager.getInstance(project).followers.advise(project.lifetime) { _: IViewableList.Event<RdUserModel> ->
      val hasFollowers = hasFollowers()
      if (hasFollowers && !isShown) {
        isShown = true
        val manager = ToolWindowManager.getInstance(this.project)
        for (id in manager.toolWindowIds) {
          val toolWindow = manager.getToolWindow(id) ?: continue
          val mode = BackendToolWindowModeProvider.getBackendToolWindowMode(id, session)
          if (mode.isUnsupported) {
            addNotification(toolWindow)
          }
        }
      }
      else if (!hasFollowers && isShown) {
        isShown = false
        val manager = ToolWindowManager.getInstance(this.project)
        for (id in manager.toolWindowIds) {
          val toolWindow = manager.getToolWindow(id) ?: continue
          removeNotification(toolWindow)
        }
      }
    }

    // When the session ends, the dismissed flag is cleared from every created decorator, so the
    // panel may appear again in a later session.
    UserManager.getInstance(project).sessionEnabled.whenFalse(project.lifetime) {
      val manager = ToolWindowManager.getInstance(this.project)
      for (id in manager.toolWindowIds) {
        val toolWindow = manager.getToolWindow(id) ?: continue
        if (toolWindow.getContentManagerIfCreated() == null) continue

        val decorator = (toolWindow as? ToolWindowEx)?.decorator ?: continue
        if (decorator !is InternalDecoratorImpl) continue
        ClientProperty.remove(decorator, KEY)
      }
    }

    // Only a tracker constructed while disabled overwrites the relay session service's stored
    // value.
    if (!isEnabled) {
      RelaySessionService.setStoredValue("")
    }
  }

  private fun hasFollowers(): Boolean {
    // Reads the enable switch live, so setDisabled(true) stops both add paths without tearing down
    // the subscriptions.
    return isEnabled() && !UserManager.getInstance(project).followers.isEmpty()
  }

  private fun addNotification(toolWindow: ToolWindow) {
    // Windows whose content was never created are skipped; toolWindowShown can add the panel to
    // them later.
    if (toolWindow.getContentManagerIfCreated() == null) return

    val decorator = (toolWindow as? ToolWindowEx)?.decorator ?: return
    if (decorator !is InternalDecoratorImpl) return

    // True after the user closed the panel on this decorator; it stays true until the
    // session-disabled handler removes it.
    val wasClosed = ClientProperty.get(decorator, KEY)
    if (wasClosed == true) return

    // A header that is already present, of any kind, is left in place rather than replaced.
    if (decorator.getHeaderComponent() == null) {
      val component = MyNotification()
      component.setText(CodeWithMePluginBundle.message(decodeString(-587679019, 587690469, -587690907)))
      component.setToolTipText(CodeWithMePluginBundle.message(decodeString(-587679020, 587693303, -587690907)))
      component.setCloseAction {
        // Guards against clearing a header that was replaced after the panel was set.
        if (decorator.getHeaderComponent() is MyNotification) {
          ClientProperty.put(decorator, KEY, true)
          decorator.setHeaderComponent(null)
        }
      }
      decorator.setHeaderComponent(component)
    }
  }

  private fun removeNotification(toolWindow: ToolWindow) {
    if (toolWindow.getContentManagerIfCreated() == null) return

    val decorator = (toolWindow as? ToolWindowEx)?.decorator ?: return
    if (decorator !is InternalDecoratorImpl) return

    // Only this tracker's panel is removed and KEY is left unchanged, so a dismissed panel stays
    // dismissed when followers return.
    if (decorator.getHeaderComponent() is MyNotification) {
      decorator.setHeaderComponent(null)
    }
  }

  /**
   * Serves as a type marker that the close action and removeNotification test for; it uses the
   * warning background colour.
   */
  private class MyNotification : EditorNotificationPanel(JBUI.CurrentTheme.Validator.warningBackgroundColor())
}
