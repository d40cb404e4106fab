/*
 * Carries out one session jumping to or following another session in a shared project on the
 * backend. jump reads the followed session's current focus. If that focus is a tool window
 * location, it goes to jumpTo; otherwise the followed session's selected editor is reopened for
 * the jumping session. requestFollowing and requestStopFollowing pass the request to the followed
 * session's ClientFollowMeManager. Log text sits in encodedStrings, which the init block fills
 * through readSegment, and decodeString unmasks each message when it is needed and caches it in
 * decodedStrings.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorNavigatable
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.jetbrains.codeWithMe.model.RdToolWindowFocusLocation
import com.jetbrains.rd.platform.codeWithMe.focus.UserFocusManager
import com.jetbrains.rdserver.fileEditors.BackendFileEditorHandler
import com.jetbrains.rdserver.ui.BackendUserFocusHost

/**
 * Apart from the two string tables it holds no state, so callers use its methods directly with the
 * sessions involved.
 */
object BackendUserOperations {
  // Log messages are stored encoded and decoded lazily on first use
  private val encodedStrings: Array<String?> = arrayOfNulls(31)
  /**
   * Uses the same slots as encodedStrings; a null slot means that entry has not been unmasked yet.
   */
  private val decodedStrings: Array<String?> = arrayOfNulls(31)

  init {
    // The first call fills slots from zero and returns the next free slot, and the second call
    // starts there, so both segments sit back to back in encodedStrings.
    val count = readSegment("eCn\u0005WJHOY\u00056UF2E\u0005kNqdM\u00055QdDG\u00052tXKA\u0005U6ucP\u0005Q0BKB\u0005i1Mwi\u0005jCFmI\u0005S3WTK\u0005WAdhg\u0005DoMn9\u0005HUZyg\u0005x0ccK", 3, 116, encodedStrings, 0)
    readSegment("dWCNks0V\u00057xiXb\u0005wkj9B\u0005ClC21\u0005WECyI\u0005n7IKa\u0005ezkRl\u0005TosCj\u0005xmYN7\u0005GLUz7\u0005raVHP\u0005hlV0l\u0005aZto5\u0005L8FYE\u0005eqi5m\u00054DGF9", 8, 81, encodedStrings, count)
  }

  fun jump(who: ClientProjectSession, toWhom: ClientProjectSession) {
    // toInt keeps only the low 32 bits of the literal; the result is the seed that decodeString
    // combines with each selector and key.
    val key = 61320013497905L.toInt()
    thisLogger().debug("$who${decodeString(765397150, 765395950, key)}$toWhom")

    // The focus is read from toWhom, the session being followed, and then applied to who.
    when (val focus = BackendUserFocusHost.getCurrentFocus(toWhom)) {
      is RdToolWindowFocusLocation -> {
        jumpTo(who, focus)
        thisLogger().debug("$who${decodeString(765397144, -765403148, key)}")
      }
      else -> {
        val project = who.project
        val fileEditorManager = FileEditorManager.getInstance(project)
        // Evaluated under toWhom's client id, so the editor manager reports that client's
        // selection rather than the caller's.
        val selectedEditor = ClientId.withClientId(toWhom.clientId) { fileEditorManager.selectedEditor }
        // With no selected editor, or no file behind it, there is nothing to open, so the jump
        // ends after a debug message.
        if (selectedEditor == null) {
          thisLogger().debug("$who${decodeString(765397141, -765417478, key)}")
          return
        }

        val file = selectedEditor.file
        if (file == null) {
          thisLogger().debug("$who${decodeString(765397140, 765413982, key)}")
          return
        }

        // computeSafeIfAny takes the first non-null navigatable from the registered handlers; if
        // none supplies one, a plain descriptor for the file is used instead.
        val navigatable: FileEditorNavigatable = BackendFileEditorHandler.EP_NAME.computeSafeIfAny {
          it.createFollowNavigatable(project, selectedEditor)
        } ?: OpenFileDescriptor(project, file)
        thisLogger().info("${decodeString(765397143, -765408980, key)}$who${decodeString(765397142, -765413412, key)}$toWhom${decodeString(765397137, -765423201, key)}$file")
        // Opening under who's client id makes the editor appear for the jumping session, and the
        // true flag requests focus for it.
        ClientId.withClientId(who.clientId) {
          fileEditorManager.openFileEditor(navigatable, true)
        }
      }
    }
  }

  fun jumpTo(session: ClientProjectSession, userFocus: RdToolWindowFocusLocation) {
    val key = 27969906476648L.toInt()
    // A missing content tab name is replaced by a fixed label so the debug line stays readable.
    val tabName = userFocus.contentTabName ?: decodeString(1079462101, -1079475057, key)
    thisLogger().debug("$session${decodeString(1079462102, 1079452485, key)}$tabName${decodeString(1079462103, 1079444166, key)}${userFocus.path.joinToString()}")
    // Local sessions only get the location highlighted, while other sessions pass it to their
    // per-session focus host.
    if (session.isLocal) {
      // a local session only gets the focus highlighted
      UserFocusManager.getInstance(session.project).highlightFocus(userFocus)
    }
    else {
      BackendUserFocusHost.getInstance(session).jumpTo(userFocus)
    }
  }

  fun requestFollowing(who: ClientProjectSession, whom: ClientProjectSession, force: Boolean) {
    val key = 100050169353450L.toInt()
    thisLogger().info("${who}${decodeString(-1093821872, -1093810187, key)}${whom.clientId}${decodeString(-1093821871, 1093807628, key)}${whom.name}${decodeString(-1093821858, 1093800237, key)}")
    // The manager belongs to whom, the followed session; it is told which session asks and whether
    // force is set.
    ClientFollowMeManager.getInstance(whom).requestFollowing(who, force)
  }

  fun requestStopFollowing(who: ClientProjectSession, whom: ClientProjectSession) {
    val key = 131935928308830L.toInt()
    thisLogger().info("${who}${decodeString(-1172071704, -1172070435, key)}${whom.clientId}${decodeString(-1172071703, -1172055946, key)}${whom.name}${decodeString(-1172071698, -1172054324, key)}")
    // Unlike requestFollowing, this looks the followed session up again by client id within who's
    // project and stops following through that session's manager.
    val session = ClientSessionsUtil.session(who.project, whom.clientId)
    ClientFollowMeManager.getInstance(session).requestStopFollowing()
  }

  // Splits a segment into length-prefixed entries (the first length is given) and unmasks each entry
  private fun readSegment(data: String, firstLength: Int, seed: Int, table: Array<String?>, start: Int): Int {
    var count = start
    var length = firstLength
    var position = 0
    var more = true
    while (more) {
      // The first entry uses firstLength; after that, the character following each entry gives, by
      // its code, the length of the next entry, so data must end exactly on an entry boundary.
      val chars = data.substring(position, position + length).toCharArray()
      var i = 0
      do {
        // Entries must not be empty, because this loop touches chars[0] before it checks the size;
        // each character is XORed with the segment seed and a position key.
        chars[i] = (chars[i].code xor (seed xor rowKey(i))).toChar()
        i++
      } while (i < chars.size)
      // Each unmasked entry takes the next slot, and the returned count tells a later segment
      // where to continue.
      table[count++] = String(chars).intern()
      position += length
      if (position < data.length) {
        length = data[position].code
        position++
      }
      else {
        more = false
      }
    }
    return count
  }

  /**
   * Position keys repeat every seven characters; index 8 gives 8 % 7 = 1 and so 19.
   */
  private fun rowKey(index: Int): Int = when (index % 7) {
    0 -> 77
    1 -> 19
    2 -> 43
    3 -> 97
    4 -> 35
    5 -> 25
    else -> 31
  }

  private fun decodeString(selector: Int, key: Int, seed: Int): String {
    // Selector, seed and a fixed constant are XORed and cut to 16 bits to choose the slot, so each
    // caller's pair of selector and seed must land inside the table.
    val index = (selector xor seed xor 0x4eac) and 0xffff
    if (decodedStrings[index] == null) {
      val chars = encodedStrings[index]!!.toCharArray()
      // The low byte of the first encoded character, passed through substitution, gives a shift
      // that is subtracted from both starting keys.
      val shift = substitution(chars[0].code and 0xff)
      val mask = key xor seed
      // even and odd start from the low and second bytes of key xor seed, minus the shift, and
      // wrap into 0..255; for example, a low byte of 10 with a shift of 20 gives -10, then 246.
      var even = (mask and 0xff) - shift
      if (even < 0) {
        even += 256
      }
      var odd = ((mask and 0xffff) ushr 8) - shift
      if (odd < 0) {
        odd += 256
      }
      // Even and odd positions keep separate running keys; after each character is unmasked, its
      // key is rotated right by three bits within a byte and XORed with the plain character, so
      // each character depends on the ones before it at the same parity.
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor even).toChar()
          even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor odd).toChar()
          odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
        }
      }
      // Interned and cached, so later calls for the same slot skip the unmasking.
      decodedStrings[index] = String(chars).intern()
    }
    return decodedStrings[index]!!
  }

  /**
   * decodeString masks its argument to 0..255, so the else branch covers only 255.
   */
  private fun substitution(value: Int): Int = when (value) {
    0 -> 232; 1 -> 34; 2 -> 82; 3 -> 44; 4 -> 123; 5 -> 239; 6 -> 102; 7 -> 167
    8 -> 152; 9 -> 67; 10 -> 186; 11 -> 29; 12 -> 85; 13 -> 157; 14 -> 188; 15 -> 140
    16 -> 222; 17 -> 133; 18 -> 8; 19 -> 124; 20 -> 156; 21 -> 55; 22 -> 168; 23 -> 143
    24 -> 134; 25 -> 5; 26 -> 16; 27 -> 178; 28 -> 17; 29 -> 230; 30 -> 2; 31 -> 170
    32 -> 220; 33 -> 26; 34 -> 52; 35 -> 241; 36 -> 75; 37 -> 206; 38 -> 0; 39 -> 89
    40 -> 86; 41 -> 32; 42 -> 147; 43 -> 224; 44 -> 254; 45 -> 164; 46 -> 210; 47 -> 53
    48 -> 9; 49 -> 109; 50 -> 96; 51 -> 70; 52 -> 207; 53 -> 74; 54 -> 129; 55 -> 227
    56 -> 242; 57 -> 240; 58 -> 88; 59 -> 95; 60 -> 58; 61 -> 132; 62 -> 175; 63 -> 106
    64 -> 65; 65 -> 18; 66 -> 126; 67 -> 114; 68 -> 3; 69 -> 27; 70 -> 93; 71 -> 245
    72 -> 35; 73 -> 162; 74 -> 12; 75 -> 233; 76 -> 78; 77 -> 15; 78 -> 107; 79 -> 219
    80 -> 51; 81 -> 137; 82 -> 151; 83 -> 30; 84 -> 202; 85 -> 14; 86 -> 25; 87 -> 41
    88 -> 104; 89 -> 98; 90 -> 4; 91 -> 49; 92 -> 118; 93 -> 163; 94 -> 221; 95 -> 159
    96 -> 54; 97 -> 128; 98 -> 66; 99 -> 193; 100 -> 165; 101 -> 154; 102 -> 194; 103 -> 91
    104 -> 131; 105 -> 113; 106 -> 183; 107 -> 198; 108 -> 155; 109 -> 97; 110 -> 203; 111 -> 228
    112 -> 166; 113 -> 108; 114 -> 84; 115 -> 248; 116 -> 127; 117 -> 172; 118 -> 110; 119 -> 100
    120 -> 136; 121 -> 46; 122 -> 253; 123 -> 244; 124 -> 192; 125 -> 144; 126 -> 83; 127 -> 22
    128 -> 56; 129 -> 10; 130 -> 62; 131 -> 1; 132 -> 45; 133 -> 249; 134 -> 69; 135 -> 33
    136 -> 181; 137 -> 111; 138 -> 218; 139 -> 71; 140 -> 73; 141 -> 252; 142 -> 80; 143 -> 13
    144 -> 187; 145 -> 79; 146 -> 61; 147 -> 149; 148 -> 103; 149 -> 255; 150 -> 231; 151 -> 150
    152 -> 42; 153 -> 174; 154 -> 250; 155 -> 36; 156 -> 87; 157 -> 130; 158 -> 182; 159 -> 47
    160 -> 115; 161 -> 122; 162 -> 19; 163 -> 77; 164 -> 20; 165 -> 43; 166 -> 197; 167 -> 247
    168 -> 38; 169 -> 223; 170 -> 90; 171 -> 209; 172 -> 191; 173 -> 141; 174 -> 243; 175 -> 23
    176 -> 92; 177 -> 216; 178 -> 235; 179 -> 50; 180 -> 37; 181 -> 120; 182 -> 6; 183 -> 226
    184 -> 11; 185 -> 173; 186 -> 135; 187 -> 125; 188 -> 138; 189 -> 99; 190 -> 196; 191 -> 214
    192 -> 205; 193 -> 201; 194 -> 139; 195 -> 48; 196 -> 189; 197 -> 215; 198 -> 148; 199 -> 101
    200 -> 21; 201 -> 64; 202 -> 146; 203 -> 217; 204 -> 28; 205 -> 116; 206 -> 211; 207 -> 76
    208 -> 160; 209 -> 199; 210 -> 63; 211 -> 57; 212 -> 153; 213 -> 176; 214 -> 237; 215 -> 142
    216 -> 39; 217 -> 225; 218 -> 213; 219 -> 94; 220 -> 161; 221 -> 236; 222 -> 169; 223 -> 68
    224 -> 180; 225 -> 121; 226 -> 179; 227 -> 246; 228 -> 190; 229 -> 200; 230 -> 184; 231 -> 195
    232 -> 238; 233 -> 229; 234 -> 72; 235 -> 171; 236 -> 60; 237 -> 185; 238 -> 40; 239 -> 251
    240 -> 119; 241 -> 105; 242 -> 31; 243 -> 145; 244 -> 158; 245 -> 208; 246 -> 7; 247 -> 59
    248 -> 117; 249 -> 81; 250 -> 204; 251 -> 24; 252 -> 177; 253 -> 212; 254 -> 112
    else -> 234
  }
}
