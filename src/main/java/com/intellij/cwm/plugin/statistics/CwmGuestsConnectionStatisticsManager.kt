/*
 * Records one guest's connect and disconnect for a single project client session and reports each
 * event to two sinks: the usage-statistics collector and the relay session's client connection.
 * onGuestConnected stores the relay session id, the guest's wire, its transport info and the
 * session client in fields, then runs the reports in a background child coroutine and notifies
 * CwmSessionStatisticsManager. onGuestDisconnected reads those fields back, works out how long the
 * guest was connected, and reports in the same way. Because of this shared state, onGuestConnected
 * must run first. Report failures are logged as warnings and never rethrown.
 */
package com.intellij.cwm.plugin.statistics

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.j.K
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.cwm.plugin.host.ProjectHostService
import com.intellij.cwm.plugin.licensing.RelaySessionService
import com.intellij.cwm.plugin.licensing.withRetries
import com.intellij.cwm.plugin.permissions.CwmSharedPermissionManager
import com.intellij.cwm.plugin.permissions.toStatisticsData
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.util.launchChildBackground
import com.jetbrains.codeWithMe.N.jU
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.v
import com.jetbrains.rd.platform.codeWithMe.j.N.w.d
import com.jetbrains.rd.platform.codeWithMe.j.r
import com.jetbrains.rd.platform.codeWithMe.j.w.b
import com.jetbrains.rd.platform.codeWithMe.j.x
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector
import com.jetbrains.rd.platform.codeWithMe.util.getUserMoniker
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.j.jc
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import kotlinx.coroutines.CoroutineScope
import java.lang.reflect.InvocationTargetException

class CwmGuestsConnectionStatisticsManager(
  private val projectSession: ClientProjectSession,
  private val coroutineScope: CoroutineScope
) : LifetimedService() {
  /**
   * Relay session id captured at connect; when it is still null on disconnect, both disconnect
   * reports are skipped.
   */
  private var sessionId: String? = null
  /**
   * Captured at connect; onGuestDisconnected dereferences it with !!, so calling that method first
   * throws NullPointerException.
   */
  private var wire: x? = null
  /**
   * When null, both lobby report methods log an error and return without sending anything.
   */
  private var sessionClient: K? = null
  /**
   * Set in the constructor and set again after the connect reports finish; disconnect duration is
   * measured from whichever value was set last.
   */
  private var guestConnectedTimestamp: Long = 0
  /**
   * Public and captured once at connect; the disconnect lobby report needs it non-null and does
   * not read the wire again.
   */
  var lastTransportInfo: d? = null

  init {
    // The timestamp getter is resolved reflectively
    val timestampMethod = v.d(3680477944940667895L, 136542261359271L)
    // InvocationTargetException is unwrapped so the getter's own exception leaves the constructor
    // instead of the reflective wrapper.
    guestConnectedTimestamp = try {
      timestampMethod.invoke(null, *v.c()) as Long
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
  }

  fun onGuestConnected() {
    val project = projectSession.project

    val connectionManager = ProjectHostService.getInstance(project).getConnectionManager()
    // Resolves this guest's session from the host connection manager by the project session's
    // client id.
    val clientSession = connectionManager.j().N(projectSession.clientId)

    val relaySessionService = RelaySessionService.getInstance(project)
    sessionId = relaySessionService.sessionId
    wire = clientSession.j().j()
    lastTransportInfo = wire?.j()
    sessionClient = relaySessionService.sessionHolder?.clientConnection?.N()
    // A missing session client is logged only when not running from sources; the method still
    // continues, and the lobby reports skip themselves later.
    if (sessionClient == null) {
      if (!PluginManagerCore.isRunningFromSources()) {
        logger.error(decryptString(-1189591320 - 49211, 1189591320 + 44659, 132850738776686L.toInt()))
      }
    }

    // Runs the usage report, then the suspending lobby report with retries, and only then takes a
    // fresh timestamp, so duration counts from after reporting. If the guest disconnects before
    // this job reaches that step, the constructor timestamp is used instead.
    coroutineScope.launchChildBackground {
      reportGuestConnectedFus()
      reportGuestConnectedLobby(connectionManager)
      val timestampMethod = v.d(-5415388176645577668L, 138791148172652L)
      guestConnectedTimestamp = try {
        timestampMethod.invoke(null, *v.c()) as Long
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }
      projectSession.project.service<CwmSessionStatisticsManager>().guestConnected()
    }
  }

  fun onGuestDisconnected() {
    val connectionManager = ProjectHostService.getInstance(projectSession.project).getConnectionManager()

    val guestWire = wire!!
    // The disconnect reason is one of two encoded strings, chosen by whether the wire's current
    // value is an r.
    val isUnknown = guestWire.j().value is r
    val disconnectReason = if (isUnknown) decryptString(-1283306370 - 11489, -1283306370 - 4941, 60291467596639L.toInt())
    else decryptString(-1283306370 - 11492, -1283306370 - 9455, 60291467596639L.toInt())
    val timestampMethod = v.d(5975121987803496975L, 60291467596639L)
    val now = try {
      timestampMethod.invoke(null, *v.c()) as Long
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
    // Example: connected at 1_000 and now 181_000 gives 180_000 ms, which the usage report turns
    // into 3 minutes.
    val clientConnectionDurationInMillis = now - guestConnectedTimestamp

    // Guest count and user are read synchronously, before the coroutine starts, so the reports
    // reflect the state at the moment of disconnect.
    val currentGuestsCount = projectSession.project.service<CwmSessionStatisticsManager>().currentGuestsCount
    val user = FollowMeManager.getInstance(projectSession.project).getUser(projectSession.clientId)
    val sessionId = this.sessionId
    // Without a session id nothing is reported, but guestDisconnected is still called so the
    // session manager's bookkeeping stays balanced.
    if (sessionId == null) {
      logger.error(decryptString(-1283306370 - 11491, 1283306370 - 11511, 60291467596639L.toInt()))
      projectSession.project.service<CwmSessionStatisticsManager>().guestDisconnected()
      return
    }
    // The lobby report runs before the usage report, and guestDisconnected is notified only after
    // both have finished or failed.
    coroutineScope.launchChildBackground {
      reportGuestDisconnectedLobby(connectionManager, clientConnectionDurationInMillis, disconnectReason)
      reportGuestDisconnectedFus(clientConnectionDurationInMillis, currentGuestsCount, user, sessionId)
      projectSession.project.service<CwmSessionStatisticsManager>().guestDisconnected()
    }
  }

  /**
   * Uses the transport info stored at connect time. The moniker and subject are filled only when
   * the stored wire is a b; otherwise both are sent as null. Any Throwable, including the null
   * checks' failures downstream, becomes a warning.
   */
  private suspend fun reportGuestDisconnectedLobby(connectionManager: jc,
                                                   clientConnectionDurationInMillis: Long,
                                                   disconnectReason: String) {
    try {
      val transportInfo = lastTransportInfo
      if (transportInfo == null) {
        logger.error(decryptString(-152041200 - -12976, -152041200 - -7770, 140642847061767L.toInt()))
        return
      }
      val byEmail = (wire as? b)?.j()
      val connectedClientMoniker = byEmail?.let { getUserMoniker(it) }
      val connectedUserSubject = byEmail?.v()
      val clientState = connectionManager.j(transportInfo)

      onClientDisconnectedLobby(
        transportInfo.j(),
        clientState.w(),
        clientConnectionDurationInMillis,
        connectedClientMoniker,
        disconnectReason,
        connectedUserSubject
      )
    }
    catch (exception: Throwable) {
      logger.warn(decryptString(-152041200 - -12977, -152041200 - -29381, 140642847061767L.toInt()) + exception.message, exception)
    }
  }

  /**
   * Unlike the disconnect path, this resolves the wire again from the connection manager instead
   * of using the stored field, so it reads the current transport info.
   */
  private suspend fun reportGuestConnectedLobby(connectionManager: jc) {
    try {
      val wireClient = connectionManager.j().N(projectSession.clientId).j().j()
      val transportInfo = wireClient.j()
      if (transportInfo == null) {
        logger.error(decryptString(1729075440 + 45058, -1729075440 - 48039, 63958087107642L.toInt()))
        return
      }
      // Only a b wire supplies identity details; for other wires the moniker and subject stay
      // null.
      val byEmail = (wireClient as? b)?.j()
      val connectedClientMoniker = byEmail?.let { getUserMoniker(it) }
      val connectedUserSubject = byEmail?.v()
      val clientState = connectionManager.j(transportInfo)

      onClientConnectedLobby(
        transportInfo.j(),
        clientState.w(),
        connectedClientMoniker,
        connectedUserSubject
      )
    }
    catch (exception: Throwable) {
      logger.warn(decryptString(1729075440 + 45057, -1729075440 - 57778, 63958087107642L.toInt()) + exception.message, exception)
    }
  }

  /**
   * Counts every GUEST session of the project at the moment of reporting. A null relay session id
   * or transport info throws at the !!, which the catch turns into a warning.
   */
  private fun reportGuestConnectedFus() {
    try {
      val currentGuestsCount = ClientSessionsManager.getProjectSessions(projectSession.project, ClientKind.GUEST).size
      val permissionModel = CwmSharedPermissionManager.getInstance(projectSession.project).getClientPermissionModel(projectSession)
      val relayServiceId = RelaySessionService.getInstance(projectSession.project).sessionId!!
      CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger
        .onCwmGuestConnected(relayServiceId,
                             projectSession.clientId,
                             currentGuestsCount,
                             permissionModel.toStatisticsData(),
                             lastTransportInfo!!.j(),
                             UnattendedHostManager.getInstance().isUnattendedMode())
    }
    catch (exception: Throwable) {
      logger.warn(decryptString(-1988200830 - 54896, 1988200830 + 51295, 106783783644383L.toInt()) + exception.message, exception)
    }
  }

  private fun reportGuestDisconnectedFus(clientConnectionDurationInMillis: Long,
                                         currentGuests: Int,
                                         user: RdUserModel,
                                         sessionId: String?) {
    try {
      // Integer division truncates: 119_999 ms gives 1 minute, and anything under 60_000 ms gives
      // 0.
      val clientConnectionDurationMinutes = (clientConnectionDurationInMillis / 1000 / 60).toInt()

      CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger
        .onCwmGuestDisconnected(sessionId, ClientId(user.userId.clientIdValue), currentGuests, clientConnectionDurationMinutes)
    }
    catch (exception: Throwable) {
      logger.warn(decryptString(724292820 - 62509, 724292820 - 58699, 99987562867819L.toInt()) + exception.message, exception)
    }
  }

  /**
   * Sends the connect event through the stored session client, wrapped in
   * RelaySessionService.withRetries with the arguments 2.0 and 3.
   */
  private suspend fun onClientConnectedLobby(
    transportType: jU,
    clientAnonymizedInstallId: String,
    connectedClientMoniker: String?,
    connectedUserSubject: String?,
  ) {
    if (sessionClient == null) {
      if (!PluginManagerCore.isRunningFromSources()) {
        logger.error(decryptString(1298903700 - 50232, -1298903700 + 48095, 33682432369299L.toInt()))
      }
      return
    }

    RelaySessionService.withRetries(2.0, 3) {
      sessionClient!!.j(
        transportType,
        clientAnonymizedInstallId,
        connectedClientMoniker,
        connectedUserSubject,
      )
    }
  }

  /**
   * Mirrors onClientConnectedLobby but also sends duration and reason; the same null guard and
   * retry wrapper apply.
   */
  private suspend fun onClientDisconnectedLobby(
    transportType: jU,
    clientAnonymizedInstallId: String,
    clientConnectionDurationInMillis: Long,
    disconnectedClientMoniker: String?,
    disconnectReason: String,
    disconnectedUserSubject: String?,
  ) {
    if (sessionClient == null) {
      if (!PluginManagerCore.isRunningFromSources()) {
        logger.error(decryptString(-1969064610 - 51546, 1969064610 + 46369, 108291336298698L.toInt()))
      }
      return
    }

    RelaySessionService.withRetries(2.0, 3) {
      sessionClient!!.j(
        transportType,
        clientConnectionDurationInMillis,
        disconnectReason,
        clientAnonymizedInstallId,
        disconnectedClientMoniker,
        disconnectedUserSubject,
      )
    }
  }

  companion object {
    private val logger = Logger.getInstance(CwmGuestsConnectionStatisticsManager::class.java)

    /**
     * Seventeen entries filled once by the init block below; decryptString reads an entry by slot.
     */
    private val encodedStrings: Array<String?>
    /**
     * Lazily filled cache, with the same slot indexing as encodedStrings; an entry stays null
     * until its first lookup.
     */
    private val decodedStrings: Array<String?>

    // Builds the encoded string table from the packed blobs
    init {
      // Each character of a chunk is XORed with key XOR chunkMasks[i % 7], so the mask repeats
      // every seven characters within a chunk.
      val chunkMasks = intArrayOf(14, 60, 113, 26, 21, 84, 28)
      val strings = arrayOfNulls<String>(17)
      var count = 0
      var blob = "WihWBWpCrQ3baz\u00053QsQa\u0005cJtzc\u0005GPKkM\u0005gWkMB\u00050mzqL\u0005WwTDR\u0005aFzts"
      var blobLength = blob.length
      var chunkLength = 14
      var position = -1
      var key = 127
      var lastBlob = false
      while (true) {
        // Starting at -1 makes the first chunk begin at index 0; on later passes this increment
        // skips the length character that precedes each chunk.
        position++
        val chars = blob.substring(position, position + chunkLength).toCharArray()
        for (i in chars.indices) {
          chars[i] = (chars[i].code xor (key xor chunkMasks[i % 7])).toChar()
        }
        strings[count++] = String(chars).intern()
        position += chunkLength
        if (position < blobLength) {
          // The character right after a chunk holds the next chunk's length as its code.
          chunkLength = blob[position].code
          continue
        }
        // The loop ends once the second blob is used up; together the two blobs must yield no more
        // than 17 chunks, or the store into strings goes out of bounds.
        if (lastBlob) {
          break
        }
        // The second blob starts with its own first chunk length (71) and key (119).
        blob = "UaVGMWNXM0eIuEDVwmZwEcoxZTGDnneI0SW3Zm4c9PvPN58c8I4vkuk2aO0vzDJBhH0JTJQ\u0005nhVva\u0005IvlSt\u0005H4i9T\u00050fl6l\u0005jkvzY\u00056b1fe\u0005XDucY\u0005JxnPH"
        blobLength = blob.length
        chunkLength = 71
        position = -1
        key = 119
        lastBlob = true
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(17)
    }

    /**
     * 256 entries, indexed by the low byte of an encoded string's first character in
     * decryptString.
     */
    private val keyShifts = intArrayOf(
      3, 77, 144, 191, 19, 54, 229, 80, 75, 153,
      104, 196, 219, 213, 129, 94, 192, 210, 155, 70,
      145, 39, 203, 60, 114, 254, 182, 118, 48, 223,
      212, 123, 58, 106, 42, 131, 33, 50, 63, 198,
      199, 209, 214, 120, 252, 83, 27, 222, 255, 127,
      202, 87, 143, 1, 136, 149, 230, 170, 177, 23,
      93, 142, 186, 159, 135, 35, 174, 98, 207, 215,
      61, 6, 45, 109, 0, 147, 100, 110, 166, 228,
      52, 72, 179, 2, 206, 8, 91, 11, 180, 13,
      185, 150, 68, 53, 107, 237, 82, 164, 236, 146,
      211, 14, 235, 25, 31, 246, 175, 152, 28, 248,
      103, 189, 226, 111, 187, 18, 168, 5, 156, 154,
      46, 16, 15, 56, 81, 169, 47, 112, 171, 231,
      76, 224, 116, 190, 217, 36, 69, 7, 30, 140,
      57, 151, 88, 239, 218, 220, 253, 205, 134, 66,
      119, 163, 84, 161, 105, 244, 117, 242, 41, 32,
      173, 221, 233, 141, 195, 95, 130, 181, 183, 148,
      178, 201, 124, 158, 125, 162, 251, 200, 234, 9,
      232, 227, 74, 122, 85, 132, 26, 22, 243, 102,
      137, 17, 249, 99, 24, 167, 71, 126, 247, 138,
      172, 10, 240, 133, 194, 160, 216, 78, 188, 86,
      62, 121, 73, 176, 37, 20, 204, 197, 64, 108,
      21, 34, 4, 59, 97, 79, 101, 208, 29, 128,
      90, 44, 67, 51, 184, 241, 238, 55, 165, 89,
      245, 65, 250, 193, 96, 43, 40, 49, 92, 38,
      113, 157, 12, 225, 115, 139
    )

    // Decodes the string table entry selected by the given keys and caches it
    private fun decryptString(index: Int, key: Int, seed: Int): String {
      // The slot is masked to 16 bits, so it must still fall within 0..16 or the array access
      // throws.
      val slot = (index xor seed xor 0x4cc1) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        val shift = keyShifts[chars[0].code and 0xff]
        val mixed = key xor seed
        // Example: if mixed is 0x1234 and shift is 0x40, the even key is 0x34 - 0x40 = -12,
        // wrapped to 244, and the odd key is 0x12 - 0x40 = -46, wrapped to 210.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // Rotates the 8-bit key right by 3 and XORs it with the just-decoded character, so
            // every even position depends on all earlier even positions; the odd chain works the
            // same way independently.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Interned and cached, so later calls with the same slot return the stored string without
        // decoding it again.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
