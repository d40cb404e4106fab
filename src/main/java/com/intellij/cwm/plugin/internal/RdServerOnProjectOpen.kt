/*
 * Reads three system properties when a project opens and, depending on them, starts a Rd client
 * listener or a local relay debug session on a fixed port, or creates a relay session and writes
 * its join URI to a file. A process-wide AtomicBoolean makes the setup run at most once however
 * many projects open. The port and join-link-file properties may not both be set. All text and
 * property names come from a decoding routine in the companion object, which unpacks a pooled
 * array once and caches each decoded entry on first use.
 */
package com.intellij.cwm.plugin.internal

import com.intellij.cwm.plugin.licensing.RelaySessionService
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.RdCoroutineHost
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.refactoring.rename.inplace.InplaceRefactoring
import com.intellij.util.ui.EdtInvocationManager
import com.jetbrains.rd.platform.codeWithMe.options.CodeWithMeSystemSettings
import com.jetbrains.rd.platform.util.IdeaRdLoggerFactor
import com.jetbrains.rd.util.ILoggerFactory
import com.jetbrains.rd.util.Statics
import com.jetbrains.rdserver.listener.ClientListener
import com.jetbrains.rdserver.listener.FixedPortSpec
import com.jetbrains.rdserver.ui.RdServerEdtInvocationManager
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import java.net.InetAddress
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.path.exists
import kotlin.io.path.writeText

class RdServerOnProjectOpen : ProjectActivity {
  /**
   * The key is a Long constant truncated to Int, and it is passed to every decryptString call in
   * this method so that each id maps to its pool slot.
   */
  override suspend fun execute(project: Project) {
    val key = 7733482589660L.toInt()
    try {
      // run only once even in case of multiple projects opened simultaneously
      if (initiatedListening.getAndSet(true)) return

      // The Rd logger factory, coroutine host and EDT invocation manager are replaced before any
      // listener or session starts, so everything started below uses them.
      Statics.of(ILoggerFactory::class).push(IdeaRdLoggerFactor)
      RdCoroutineHost.init()
      EdtInvocationManager.setEdtInvocationManager(RdServerEdtInvocationManager())
      InplaceRefactoring.setShowBalloonInHeadlessMode(true)

      val port = System.getProperty(listenOnProjectOpenPortProperty)?.toIntOrNull()
      val host = System.getProperty(listenOnInterfaceProperty)
      val joinLinkFile = System.getProperty(createSessionJoinLinkFileOnProjectOpenProperty)
        ?.let { Path.of(it).toAbsolutePath() }

      // Setting both the port and the join-link-file properties fails here with
      // IllegalStateException, which the outer catch logs.
      check(port == null || joinLinkFile == null) {
        decryptString(1753454460 + 31374, -1753454460 + -(-31489).toChar().code, key)
      }

      if (port != null) {
        logger.info(decryptString(1753454460 + 31377, -1753454460 - 32199, key) + port +
                    decryptString(1753454460 + 31376, -1753454460 - 32540, key) + host)
        // In unattended mode the project's own lifetime and the unattended connection manager own
        // the listener, so it stops when the project closes.
        if (UnattendedHostManager.getInstance().isUnattendedMode) {
          logger.info(decryptString(1753454460 + 31379, 1753454460 + (-8916).toChar().code, key) + port +
                      decryptString(1753454460 + 31378, -1753454460 + -(-30399).toChar().code, key) + host)
          // A missing interface property gives a null address, which is passed through to
          // startListening unchanged.
          val address = host?.let { InetAddress.getByName(it) }
          ClientListener.getInstance().startListening(
            project.lifetime,
            service<UnattendedHostManager>().connectionManager,
            address,
            FixedPortSpec(port),
            true,
            true
          )
        }
        else {
          // Outside unattended mode the port goes to the relay service instead; a missing host
          // falls back to a fixed decoded default.
          RelaySessionService.getInstance(project)
            .startLocalDebugSession(host ?: decryptString(1753454460 + 31365, 1753454460 + (-15605).toChar().code, key), port)
        }
      }

      if (joinLinkFile == null) return
      logger.info(decryptString(1753454460 + 31364, 1753454460 + (-15898).toChar().code, key) + joinLinkFile)

      // an existing file is moved aside and removed before the new link is written
      if (joinLinkFile.exists()) {
        logger.info("$joinLinkFile" + decryptString(1753454460 + 31367, -1753454460 + -(-28722).toChar().code, key))
        // The temp file is created in the same directory as the link file, and REPLACE_EXISTING is
        // needed because createTempFile has already created the move target.
        val staleFileCopy = Files.createTempFile(joinLinkFile.parent, "",
                                                 decryptString(1753454460 + 31366, 1753454460 + (-26126).toChar().code, key))
          .toAbsolutePath()
        Files.move(joinLinkFile, staleFileCopy, StandardCopyOption.REPLACE_EXISTING)
        logger.info(decryptString(1753454460 + 31371, -1753454460 - 27855, key) + joinLinkFile +
                    decryptString(1753454460 + 31370, 1753454460 + (-9189).toChar().code, key) + staleFileCopy)
        // After the move and delete, the link path no longer exists, so writeText below starts
        // from an absent file.
        Files.delete(staleFileCopy)
        logger.info(decryptString(1753454460 + 31389, -1753454460 + -(-28634).toChar().code, key) + staleFileCopy)
      }

      val lobbyUrl = CodeWithMeSystemSettings.lobbyUrl
      // Only an editable lobby URL that still equals the default is replaced, and the replacement
      // is logged at error level; a non-editable URL is left as it is.
      if (lobbyUrl.isEditable) {
        if (lobbyUrl.serverURL == CodeWithMeSystemSettings.DEFAULT_LOBBY_URL) {
          logger.error(decryptString(1753454460 + 31388, -1753454460 + -(-23796).toChar().code, key))
          CodeWithMeSystemSettings.setLobbyUrlToPropertiesComponent(
            URI(decryptString(1753454460 + 31391, -1753454460 + -(-26648).toChar().code, key)))
        }
      }
      logger.info(decryptString(1753454460 + 31390, 1753454460 + (-27085).toChar().code, key) + lobbyUrl.serverURL)

      // This blocks the activity for up to one minute; a timeout or a failed future throws here
      // and ends in the catch, so no link file is written.
      val uri = RelaySessionService.getInstance(project).startSessionInBackground().toCompletableFuture().get(1, TimeUnit.MINUTES)
      logger.info(decryptString(1753454460 + 31393, 1753454460 + 27200, key) + uri +
                  decryptString(1753454460 + 31392, -1753454460 + -(-8199).toChar().code, key) + joinLinkFile)
      joinLinkFile.writeText(uri.toString())
      logger.info(decryptString(1753454460 + 31394, -1753454460 + -(-29129).toChar().code, key) + uri +
                  decryptString(1753454460 + 31381, 1753454460 + 29064, key) + joinLinkFile)
    }
    catch (t: Throwable) {
      // Every failure, including the check above, is logged with its cause and not rethrown, so
      // project opening continues.
      Logger.getInstance(javaClass).error(decryptString(1753454460 + 31380, -1753454460 + -(-6965).toChar().code, key) + t.message, t)
    }
  }

  companion object {
    // per-string salt, selected by the first character of the encoded string
    private val saltTable = intArrayOf(
      58, 157, 127, 112, 143, 114, 50, 117, 243, 125, 31, 182, 109, 66, 226, 89,
      190, 123, 191, 249, 51, 159, 3, 91, 179, 132, 147, 251, 85, 138, 102, 219,
      188, 129, 177, 33, 193, 232, 75, 210, 49, 27, 252, 77, 63, 134, 169, 253,
      242, 148, 168, 161, 67, 48, 21, 145, 26, 217, 25, 220, 52, 115, 167, 221,
      106, 56, 69, 173, 150, 204, 180, 165, 80, 149, 70, 87, 136, 38, 40, 240,
      62, 158, 176, 181, 32, 73, 28, 2, 233, 224, 5, 96, 61, 72, 140, 100,
      45, 11, 239, 121, 213, 200, 201, 254, 108, 183, 128, 216, 122, 94, 202, 24,
      133, 126, 98, 154, 71, 19, 141, 166, 105, 53, 81, 1, 14, 187, 34, 225,
      8, 12, 0, 79, 214, 68, 4, 244, 229, 171, 235, 162, 207, 151, 22, 41,
      130, 35, 241, 88, 113, 20, 13, 144, 172, 131, 206, 93, 146, 37, 78, 30,
      234, 119, 231, 155, 43, 82, 101, 189, 104, 192, 39, 18, 178, 42, 118, 111,
      199, 90, 55, 236, 65, 186, 160, 255, 76, 152, 46, 116, 223, 59, 238, 227,
      203, 196, 205, 153, 137, 135, 29, 17, 97, 103, 197, 107, 175, 237, 9, 86,
      195, 6, 215, 212, 228, 163, 60, 92, 23, 218, 47, 246, 222, 170, 15, 74,
      10, 185, 64, 247, 84, 250, 95, 142, 44, 156, 245, 230, 211, 54, 120, 57,
      174, 164, 124, 16, 139, 7, 194, 198, 208, 83, 99, 184, 248, 36, 209, 110
    )
    private val encryptedStrings: Array<String?> = unpackStrings()
    /**
     * Cache of decoded strings, indexed like the pool; a null slot means not decoded yet.
     */
    private val decryptedStrings = arrayOfNulls<String>(30)

    @JvmField
    val listenOnProjectOpenPortProperty: String = decryptString(-1104474253, 1104474063, 52180662128829L.toInt())
    @JvmField
    val listenOnInterfaceProperty: String = decryptString(-1104474252, -1104458319, 52180662128829L.toInt())
    @JvmField
    val createSessionJoinLinkFileOnProjectOpenProperty: String =
      decryptString(-1104474251, -1104472383, 52180662128829L.toInt())
    private val logger = Logger.getInstance(RdServerOnProjectOpen::class.java)
    /**
     * Shared by every project's activity; getAndSet(true) lets only the first caller past.
     */
    private val initiatedListening = AtomicBoolean()

    /**
     * Mask per character position inside a chunk, cycling every seven characters.
     */
    private fun chunkMask(position: Int): Int = when (position) {
      0 -> 125
      1 -> 35
      2 -> 28
      3 -> 11
      4 -> 12
      5 -> 20
      else -> 110
    }

    // Splits the length-prefixed packed blobs into chunks and unmasks each chunk
    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(30)
      var count = 0
      var blob = "IhdmeBJgd3mf5mP2LX02CMopyKxeq1Bu9sLVHTHuR2x\u0005V5epv\u0005yG0Zj\u0005b5lWi\u0005RiMGr\u0005lIxhR\u0005GCFOC\u0005PIwDw\u0005Npv5k\u0005uwJwK\u0005gjG4E\u0005SkuFp\u0005JJz7s\u0005U5TdG\u0005g1Io5"
      var blobLength = blob.length
      // The first chunk's length comes from this constant; each later length is read from the
      // character that follows the previous chunk.
      var chunkLength = '+'.code
      var offset = -1
      var seed = 88
      var lastBlob = false
      while (true) {
        offset++
        val chunk = blob.substring(offset, offset + chunkLength).toCharArray()
        for (i in chunk.indices) {
          // Each character is XORed with the blob's seed combined with the position mask, so equal
          // plaintext characters decode differently at different positions.
          chunk[i] = (chunk[i].code xor (seed xor chunkMask(i % 7))).toChar()
        }
        strings[count++] = String(chunk).intern()
        offset += chunkLength
        if (offset < blobLength) {
          chunkLength = blob[offset].code
          continue
        }
        // The first blob yields 15 chunks and the second 15 more, exactly filling the 30 slots;
        // the second blob uses its own seed and starting length.
        if (lastBlob) break
        blob = "cGeKjXY9gzWjXUqcWqY0pML4Au2o\u0005Q75eS\u0005qVVn3\u0005k9SHz\u0005xs1SC\u000506lIl\u0005YYuVB\u0005pR7e4\u0005XH8WC\u0005sY3j9\u0005bqmet\u0005xYQ0f\u000504WAD\u0005D4tBu\u0005pmcvG"
        blobLength = blob.length
        chunkLength = '\u001c'.code
        offset = -1
        seed = 78
        lastBlob = true
      }
      return strings
    }

    // Decodes a pooled string once and caches the result
    private fun decryptString(id: Int, seed: Int, key: Int): String {
      // XORing id, key and a fixed mask and keeping the low 16 bits gives the pool index, which
      // must land in 0..29 for the array accesses.
      val index = (id xor key xor 0xffff9fd5.toInt()) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The salt is chosen by the low byte of the first encoded character, so each string
        // carries its own salt.
        val salt = saltTable[chars[0].code and 0xff]
        val mixedSeed = seed xor key
        // Even and odd characters use separate keys taken from the low and high bytes of seed xor
        // key, wrapped into 0..255; for example a low byte of 10 with salt 58 gives -48, which
        // becomes 208.
        var evenKey = (mixedSeed and 0xff) - salt
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixedSeed and 0xffff) ushr 8) - salt
        if (oddKey < 0) oddKey += 256
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // After each character the key is rotated right by three bits within a byte and mixed
            // with the decoded character, so every later character depends on the ones before it.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Interned and cached, so later calls with the same index return the same instance without
        // decoding again.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }
}
