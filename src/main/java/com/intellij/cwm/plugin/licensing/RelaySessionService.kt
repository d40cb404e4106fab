/*
 * Runs one Code With Me hosting session per project and holds it as the current session record,
 * which has a URI, an id and a lifetime. The session starts either through a lobby server under
 * background progress or as a local TCP listener. Ending the session publishes an event, then
 * terminates the lifetime, and that termination clears the record. Private helpers decide which
 * connection types are allowed, set up TURN relays and QUIC servers, probe STUN servers and
 * reconnect a lobby session. The companion's static initializer builds a string table that decrypt
 * decodes on demand and caches, so every decrypt call must run after that initializer.
 */
package com.intellij.cwm.plugin.licensing

import com.intellij.codeWithMe.lobby.LobbyClient
import com.intellij.codeWithMe.lobby.LobbySessionClient
import com.intellij.cwm.plugin.host.ProjectHostService
import com.intellij.cwm.plugin.host.util.CodeWithMeUtil
import com.intellij.cwm.plugin.session.CodeWithMeSessionListener
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.launchBackground
import com.intellij.openapi.rd.util.startChildBackgroundAsync
import com.intellij.openapi.rd.util.startWithBackgroundProgressAsync
import com.intellij.openapi.util.registry.Registry
import com.intellij.remoteDev.OsRegistryConfigProvider
import com.jetbrains.codeWithMe.model.ConnectionType
import com.jetbrains.codeWithMe.model.HostAddress
import com.jetbrains.codeWithMe.model.ServerInfo
import com.jetbrains.codeWithMe.model.SessionResponse
import com.jetbrains.codeWithMe.model.TransportType
import com.jetbrains.codeWithMe.model.TurnServer
import com.jetbrains.rd.platform.codeWithMe.auth.SessionTokenProvider
import com.jetbrains.rd.platform.codeWithMe.connection.HostCertificate
import com.jetbrains.rd.platform.codeWithMe.connection.SessionEndReasonData
import com.jetbrains.rd.platform.codeWithMe.connection.settings.quic.QuicTimeouts
import com.jetbrains.rd.platform.codeWithMe.network.CwmStunUtil
import com.jetbrains.rd.platform.codeWithMe.network.DatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.network.IDatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.network.quic.QuicServer
import com.jetbrains.rd.platform.codeWithMe.network.quic.StunTurnUrl
import com.jetbrains.rd.platform.codeWithMe.network.turn.TurnClient
import com.jetbrains.rd.platform.codeWithMe.options.CodeWithMeSystemSettings
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.string.printToString
import com.jetbrains.rdserver.CodeWithMePluginBundle
import com.jetbrains.rdserver.listener.ClientListener
import com.jetbrains.rdserver.listener.FixedPortSpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.asCompletableFuture
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.toJavaDuration

/**
 * Project-level service, so each project gets its own instance through getInstance.
 */
@Service(Service.Level.PROJECT)
class RelaySessionService(private val project: Project, private val scope: CoroutineScope) : LifetimedService() {
  companion object {
    private const val DEFAULT_COUNT = 1

    /**
     * Shared static value across all projects: the initializer sets it to empty, setStoredValue
     * replaces it, current reads it and validate compares against it, with no synchronization.
     */
    @JvmStatic
    var flowMarker: String? = null

    /**
     * Filled once by the init block. decodedStrings caches decrypt results under the same slot
     * index, and both have 51 entries.
     */
    private val encodedStrings: Array<String?>
    private val decodedStrings = arrayOfNulls<String>(51)

    // Builds the encoded string table from its packed form
    init {
      // Pieces are cut from two packed blobs. The first blob yields 25 pieces and the second 26,
      // which exactly fills the 51 slots.
      val pool = arrayOfNulls<String>(51)
      var count = 0
      flowMarker = ""
      var blob = "TL9e2fe\u0005EnQ1x\u0005pbyTw\u0005cNHdq\u0005D5frW\u0005QjXqQ\u0005UXK5W\u00050nIo5\u0005w4VP1\u00059mvtJ\u0005KAcPq\u0005oY8l2\u0005r5oP5\u00055WGoc\u0005Hdq0G\u0005PjLGV\u00052veGK\u0005j9abC\u0005Ux7Pq\u00059Yx9i\u0005N4SAZ\u0005j9rFw\u0005xwOnZ\u00052wVXb\u0005FERqq"
      var chunk = 7
      var base = 71
      var position = 0
      var secondBlob = false
      // Cuts one piece per pass. The first piece's length is preset, and the character that
      // follows each piece gives, by its code, the length of the next one.
      while (true) {
        val chars = blob.substring(position, position + chunk).toCharArray()
        for (k in chars.indices) {
          // The mask cycles every 7 positions within a piece and is combined with the blob's base,
          // so at k=0 in the first blob each character is XORed with 71 xor 111 = 40.
          val mask = when (k % 7) {
            0 -> 111
            1 -> 60
            2 -> 19
            3 -> 12
            4 -> 17
            5 -> 1
            else -> 62
          }
          chars[k] = (chars[k].code xor (base xor mask)).toChar()
        }
        // Each piece is stored in the next slot in the order it was cut; decrypt later reaches it
        // through that slot number.
        pool[count++] = String(chars).intern()
        position += chunk
        // Reads the next length from the separator character and steps past it. A length that runs
        // beyond the blob's end would make substring throw.
        if (position < blob.length) {
          chunk = blob[position].code
          position++
          continue
        }
        // After the first blob is used up, this switches once to the second blob with its own
        // starting length of 16 and base 127. The end of the second blob ends the loop.
        if (secondBlob) break
        secondBlob = true
        blob = "Q1APie6nJeTJ7CNR\u0005bT5g6\u0005QAx2U\u0005rFWIN\u0005IbX0V\u00051Rusk\u00054AcBv\u0005NXNZW\u0005onCmX\u0005iosCG\u0005jTNZ4\u0005z1v66\u0005LCvXo\u0005js93j\u0005LkQFz\u0005LRMSd\u0005X1sA4\u0005Vm1Cu\u0005mBfGN\u0005O2XAU\u0005wGHsp\u0005TdhS7\u0005WIMw7\u0005dplxI\u0005qGLIh\u00058zXWb"
        chunk = 16
        base = 127
        position = 0
      }
      encodedStrings = pool
    }

    /**
     * Companion initializers run in declaration order, so these constants only work because the
     * init block above has already filled encodedStrings.
     */
    @JvmField
    val PROPERTY_KEY = decrypt(-468993755, 469002001, 114332498403180L.toInt())
    @JvmField
    val PROPERTY_VALUE = decrypt(-468993756, -468996336, 114332498403180L.toInt())
    @JvmField
    val PROPERTY_PATH = decrypt(-468993753, -468982619, 114332498403180L.toInt())
    @JvmField
    val PROPERTY_NAME = decrypt(-468993754, -468990767, 114332498403180L.toInt())
    @JvmField
    val OPTION_KEY = decrypt(-468993759, 468976480, 114332498403180L.toInt())
    @JvmField
    val OPTION_VALUE = decrypt(-468993760, 468995713, 114332498403180L.toInt())
    /**
     * Lazy delays reading CONFIG_FOLDER until first access. When that access happens after class
     * initialization, CONFIG_FOLDER, declared below, already holds its decoded value.
     */
    private val osRegistryConfigProvider by lazy { OsRegistryConfigProvider(CONFIG_FOLDER) }

    private val CONFIG_FOLDER = decrypt(-468993757, -468992506, 114332498403180L.toInt())
    private val SETTING_KEY = decrypt(-468993758, 469006923, 114332498403180L.toInt())
    private val SETTING_VALUE = decrypt(-468993731, -468981749, 114332498403180L.toInt())
    private val SETTING_PATH = decrypt(-468993732, -469007255, 114332498403180L.toInt())
    private val SETTING_NAME = decrypt(-468993729, 468990605, 114332498403180L.toInt())

    @JvmField
    val LOG = Logger.getInstance(RelaySessionService::class.java)

    @JvmStatic
    fun getInstance(project: Project): RelaySessionService = project.service()

    @JvmStatic
    fun current(): String? = flowMarker

    @JvmStatic
    fun setStoredValue(value: String?) {
      flowMarker = value
    }

    /**
     * Plain equality, so a null argument matches only while flowMarker is null.
     */
    @JvmStatic
    fun validate(value: String?): Boolean = flowMarker == value

    // Lazily decodes one entry of the encoded string table
    private fun decrypt(index: Int, seed: Int, key: Int): String {
      val slot = (index xor key xor 0xffffa661.toInt()) and 0xffff
      val cached = decodedStrings[slot]
      if (cached != null) return cached
      val chars = encodedStrings[slot]!!.toCharArray()
      val shift = when (chars[0].code and 0xff) {
        0 -> 194; 1 -> 44; 2 -> 29; 3 -> 12; 4 -> 154; 5 -> 249; 6 -> 132; 7 -> 252
        8 -> 18; 9 -> 198; 10 -> 108; 11 -> 183; 12 -> 134; 13 -> 54; 14 -> 114; 15 -> 112
        16 -> 58; 17 -> 115; 18 -> 65; 19 -> 254; 20 -> 56; 21 -> 166; 22 -> 243; 23 -> 62
        24 -> 192; 25 -> 175; 26 -> 214; 27 -> 88; 28 -> 234; 29 -> 55; 30 -> 116; 31 -> 3
        32 -> 225; 33 -> 66; 34 -> 163; 35 -> 146; 36 -> 130; 37 -> 31; 38 -> 215; 39 -> 48
        40 -> 0; 41 -> 7; 42 -> 221; 43 -> 137; 44 -> 210; 45 -> 89; 46 -> 224; 47 -> 109
        48 -> 126; 49 -> 82; 50 -> 122; 51 -> 203; 52 -> 212; 53 -> 207; 54 -> 5; 55 -> 101
        56 -> 228; 57 -> 110; 58 -> 129; 59 -> 84; 60 -> 96; 61 -> 230; 62 -> 235; 63 -> 86
        64 -> 50; 65 -> 103; 66 -> 220; 67 -> 75; 68 -> 25; 69 -> 177; 70 -> 161; 71 -> 169
        72 -> 182; 73 -> 6; 74 -> 36; 75 -> 188; 76 -> 35; 77 -> 193; 78 -> 57; 79 -> 216
        80 -> 152; 81 -> 100; 82 -> 60; 83 -> 143; 84 -> 196; 85 -> 4; 86 -> 253; 87 -> 99
        88 -> 64; 89 -> 142; 90 -> 28; 91 -> 90; 92 -> 111; 93 -> 17; 94 -> 33; 95 -> 149
        96 -> 41; 97 -> 124; 98 -> 156; 99 -> 136; 100 -> 98; 101 -> 37; 102 -> 68; 103 -> 250
        104 -> 47; 105 -> 189; 106 -> 206; 107 -> 107; 108 -> 52; 109 -> 239; 110 -> 92; 111 -> 53
        112 -> 195; 113 -> 251; 114 -> 222; 115 -> 38; 116 -> 223; 117 -> 128; 118 -> 95; 119 -> 43
        120 -> 244; 121 -> 157; 122 -> 30; 123 -> 185; 124 -> 255; 125 -> 184; 126 -> 26; 127 -> 209
        128 -> 171; 129 -> 9; 130 -> 151; 131 -> 232; 132 -> 242; 133 -> 200; 134 -> 133; 135 -> 104
        136 -> 179; 137 -> 23; 138 -> 208; 139 -> 120; 140 -> 233; 141 -> 70; 142 -> 45; 143 -> 127
        144 -> 140; 145 -> 226; 146 -> 205; 147 -> 123; 148 -> 247; 149 -> 39; 150 -> 139; 151 -> 16
        152 -> 227; 153 -> 83; 154 -> 170; 155 -> 15; 156 -> 165; 157 -> 49; 158 -> 245; 159 -> 113
        160 -> 97; 161 -> 218; 162 -> 187; 163 -> 164; 164 -> 77; 165 -> 14; 166 -> 8; 167 -> 246
        168 -> 93; 169 -> 178; 170 -> 144; 171 -> 181; 172 -> 202; 173 -> 141; 174 -> 138; 175 -> 155
        176 -> 167; 177 -> 80; 178 -> 248; 179 -> 237; 180 -> 118; 181 -> 117; 182 -> 153; 183 -> 40
        184 -> 240; 185 -> 229; 186 -> 213; 187 -> 20; 188 -> 168; 189 -> 106; 190 -> 102; 191 -> 10
        192 -> 81; 193 -> 190; 194 -> 174; 195 -> 21; 196 -> 63; 197 -> 204; 198 -> 72; 199 -> 159
        200 -> 22; 201 -> 186; 202 -> 147; 203 -> 73; 204 -> 148; 205 -> 61; 206 -> 51; 207 -> 87
        208 -> 145; 209 -> 19; 210 -> 91; 211 -> 94; 212 -> 1; 213 -> 69; 214 -> 119; 215 -> 158
        216 -> 105; 217 -> 59; 218 -> 236; 219 -> 238; 220 -> 231; 221 -> 125; 222 -> 76; 223 -> 191
        224 -> 74; 225 -> 32; 226 -> 160; 227 -> 121; 228 -> 85; 229 -> 241; 230 -> 201; 231 -> 2
        232 -> 211; 233 -> 46; 234 -> 67; 235 -> 173; 236 -> 219; 237 -> 27; 238 -> 79; 239 -> 78
        240 -> 34; 241 -> 11; 242 -> 135; 243 -> 71; 244 -> 162; 245 -> 172; 246 -> 176; 247 -> 150
        248 -> 42; 249 -> 217; 250 -> 13; 251 -> 131; 252 -> 180; 253 -> 199; 254 -> 197
        else -> 24
      }
      val mixed = seed xor key
      // Wraps the difference back into 0..255. For example, a low byte of 10 with a shift of 30
      // gives -20 + 256 = 236.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (pos in chars.indices) {
        if (pos % 2 == 0) {
          chars[pos] = (chars[pos].code xor evenKey).toChar()
          // Rotates the 8-bit key right by 3 and mixes in the character just decoded. Each even
          // position therefore depends on all earlier even ones; the odd branch below works the
          // same way for odd positions.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[pos].code) and 0xff
        }
        else {
          chars[pos] = (chars[pos].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[pos].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      decodedStrings[slot] = decoded
      return decoded
    }
  }

  /**
   * Holds the current session or null. record sets it, and the termination of the holder's own
   * lifetime clears it.
   */
  private val session = AtomicReference<SessionHolder>()
  /**
   * Only startLocalDebugSession sets this.
   */
  private val address = AtomicReference<InetSocketAddress?>(null)

  val sessionUri: URI?
    get() = session.get()?.uri

  val sessionHolder: SessionHolder?
    get() = session.get()

  val sessionId: String?
    get() = session.get()?.id

  /**
   * Does nothing without a session. Listeners are notified first, while the holder is still
   * current. Terminating the lifetime then triggers record's handler, which clears the reference.
   */
  fun endSession(reasonData: SessionEndReasonData) {
    val holder = session.get() ?: return
    project.messageBus.syncPublisher(CodeWithMeSessionListener.TOPIC).sessionEnded(reasonData.reason, holder)
    holder.lifetime.terminate()
  }

  /**
   * Returns an already-completed future if a session URI exists. Otherwise it runs under the
   * service lifetime with background progress and asks the lobby server to start a session named
   * after the project.
   */
  fun startSessionInBackground(): CompletionStage<URI?> {
    val key = 64446194427654L.toInt()
    val uri = sessionUri
    if (uri != null) return CompletableFuture.completedFuture(uri)
    return serviceLifetime.startWithBackgroundProgressAsync(
      project, CodeWithMePluginBundle.message(decrypt(-210173599, 210156908, key)),
      false
    ) {
      val lobbySessionClient = LobbyClient(CodeWithMeSystemSettings.lobbyUrl.serverURL).startSession(project.name)
      // The holder's lifetime is nested in the service lifetime, so disposing the service ends the
      // session. Recording happens before the lobby client is launched and before sessionUri is
      // read, so the returned URI is the new one.
      record(SessionHolder(lobbySessionClient.joinLink, lobbySessionClient.response.sessionId, serviceLifetime.createNested(),
                           lobbySessionClient))
      launchLobbyClient(lobbySessionClient)
      sessionUri
    }.asCompletableFuture()
  }

  fun startLocalDebugSession(localDebugInterface: String, localDebugPort: Int): CompletionStage<URI?> {
    val uri = sessionUri
    if (uri != null) return CompletableFuture.completedFuture(uri)
    val sessionLifetime = serviceLifetime.createNested()
    val connectionsLifetime = serviceLifetime.createNested()
    return scope.startChildBackgroundAsync {
      // createUnresolved does no DNS lookup. The later InetAddress.getByName does resolve, and if
      // it throws, the returned future fails.
      address.set(InetSocketAddress.createUnresolved(localDebugInterface, localDebugPort))
      connectionsLifetime.onTermination { sessionLifetime.terminate() }
      ClientListener.getInstance().startListening(sessionLifetime, ProjectHostService.getInstance(project).getConnectionManager(),
                                                  InetAddress.getByName(localDebugInterface), FixedPortSpec(localDebugPort), true, false)
      record(SessionHolder(URI("tcp", null, localDebugInterface, localDebugPort, null, null, null),
                           "$localDebugInterface:$localDebugPort", sessionLifetime, null))
      sessionUri
    }.asCompletableFuture()
  }

  // A recorded session is current until its lifetime ends
  private fun record(holder: SessionHolder) {
    session.set(holder)
    holder.lifetime.onTermination { session.compareAndSet(holder, null) }
  }

  private fun launchLobbyClient(lobbySessionClient: LobbySessionClient) {
    // The lobby client runs on the eternal lifetime, not on the session lifetime, so terminating
    // the session does not cancel this coroutine.
    Lifetime.Eternal.launchBackground { lobbySessionClient.run() }
  }

  /**
   * Evaluates each connection type against its own registry key and system property. QUIC
   * additionally needs at least one simple STUN server and TURN relay at least one TURN server.
   * The results are passed to SessionConfig by position, so the argument order must match its
   * constructor.
   */
  private fun buildSessionConfig(
    serverInfo: ServerInfo,
    simpleStunServers: List<StunTurnUrl>,
    turnServers: List<TurnServer>,
  ): SessionConfig {
    val key = 47206630927337L.toInt()
    val wsRelayStunAvailable = isConnectionTypeAvailable(
      serverInfo, ConnectionType.WsRelay,
      decrypt(-645395057, -645385784, key), decrypt(-645395072, 645382362, key)
    )
    val quicStunAvailable = isConnectionTypeAvailable(
      serverInfo, ConnectionType.Peer2PeerQuic,
      decrypt(-645395071, -645381487, key), decrypt(-645395070, -645381827, key),
      { true to "" },
      { simpleStunServers.isNotEmpty() to simpleStunServers.toString() }
    )
    val telephonyStunAvailable = isConnectionTypeAvailable(
      serverInfo, ConnectionType.JitsiTelephony,
      decrypt(-645395069, -645395262, key), decrypt(-645395068, -645378742, key),
      { true to "" }
    )
    val directStunAvailable = isConnectionTypeAvailable(
      serverInfo, ConnectionType.DirectTcp,
      decrypt(-645395067, -645370996, key), decrypt(-645395066, -645381234, key)
    )
    val turnRelayStunAvailable = isConnectionTypeAvailable(
      serverInfo, ConnectionType.TurnRelayQuic,
      decrypt(-645395065, -645389835, key), decrypt(-645395048, -645373732, key),
      { true to "" },
      { turnServers.isNotEmpty() to turnServers.toString() }
    )

    return SessionConfig(
      wsRelayStunAvailable,
      directStunAvailable,
      telephonyStunAvailable,
      quicStunAvailable,
      turnRelayStunAvailable,
    )
  }

  /**
   * Throws IllegalStateException through error if the URL cannot be parsed. The host is then
   * resolved through DNS, which can also throw.
   */
  private fun createTurnClient(
    turnClientLifetime: Lifetime,
    turnServerUrl: String,
    turnServerUsername: String,
    turnServerPassword: String
  ): TurnClient {
    val key = 94161341600413L.toInt()
    val turnServerParsed = StunTurnUrl.tryParse(turnServerUrl)
                           ?: error(decrypt(1521415405, 1521401031, key) + turnServerUrl + "")
    val turnServerAddress = InetSocketAddress(InetAddress.getByName(turnServerParsed.host), turnServerParsed.portNotNull)
    LOG.info(decrypt(1521415406, -1521410136, key) + turnServerAddress.printToString())

    return TurnClient(
      turnClientLifetime,
      turnServerAddress,
      turnServerUsername,
      turnServerPassword
    )
  }

  /**
   * Allocates a relay for the mapped address and starts a QUIC server on the TURN client's own
   * socket; the connection-termination callback closes the TURN client. Any Throwable, including
   * one from the QUIC server setup, is logged as an error and turned into null so the caller can
   * fall back.
   */
  private suspend fun allocateTurnRelay(
    turnConnectionLifetime: Lifetime,
    turnClient: TurnClient,
    mappedAddress: InetSocketAddress,
    sessionTokenProvider: SessionTokenProvider
  ): HostAddress? {
    val key = 102669199943084L.toInt()
    LOG.debug { decrypt(1993245662, -1993273016, key) }
    return try {
      val allocationInfo = turnClient.checkAndAllocate(mappedAddress)
      val socket = turnClient.socket

      val relayedAddress = allocationInfo.relayedAddress

      startQuicServer(
        turnConnectionLifetime, socket, TransportType.TurnRelayQuic, { turnClient.close() },
        sessionTokenProvider
      )

      LOG.info(decrypt(1993245657, 1993275437, key) + relayedAddress)
      HostAddress(addressToString(relayedAddress))
    }
    catch (err: Throwable) {
      LOG.error(decrypt(1993245656, -1993268149, key) + err.message, err)
      null
    }
  }

  /**
   * The server lives as long as the lifetime. Each accepted connection is handed to the protocol
   * checker together with the transport type and the optional termination callback. The idle
   * timeout comes from the QUIC timeout setting.
   */
  private fun startQuicServer(
    lifetime: Lifetime,
    datagramSocketWrapper: IDatagramSocketWrapper,
    transportType: TransportType,
    onConnectionLifetimeTermination: ((InetSocketAddress) -> Unit)? = null,
    sessionTokenProvider: SessionTokenProvider
  ) {
    val key = 13814609563409L.toInt()
    LOG.info(decrypt(-1994725017, -1994735549, key) + transportType)
    val protocolChecker = CodeWithMeUtil.getInstance(project).protocolChecker
    val server = QuicServer(lifetime, datagramSocketWrapper, QuicTimeouts.idleTimeout.value.toJavaDuration())

    server.acceptSignal.advise(lifetime) { lifetimedConnection ->
      protocolChecker.startSession(
        lifetimedConnection, transportType, lifetime, sessionTokenProvider, onConnectionLifetimeTermination
      )
    }
  }

  /**
   * Probes the filtered STUN servers one at a time, stopping once the lifetime ends.
   * SequentialLifetimes.next terminates the previous probe's lifetime before handing out a new
   * one. With 3 servers and the default 10 s delay, probes start at about 0, 10 and 20 s. The
   * default probe does nothing.
   */
  private fun probeStunServers(
    lifetime: Lifetime,
    serverInfo: ServerInfo,
    delay: Duration = Duration.ofSeconds(10L),
    stunProbe: suspend (serverSocketLifetime: Lifetime, address: InetSocketAddress) -> Unit = { _, _ -> },
  ) {
    LOG.info(decrypt(1744378044, -1744394310, 21683545489092L.toInt()))
    val stunServers = CwmStunUtil.filterSimpleStunServers(serverInfo.stunServers)
    val endpointNumber = AtomicInteger(0)
    val socket = DatagramSocketWrapper(lifetime)
    val serverSocketLifetimes = SequentialLifetimes(lifetime)
    lifetime.launchBackground {
      for (stunServer in stunServers) {
        if (lifetime.isNotAlive) break
        endpointNumber.incrementAndGet()
        stunProbe(
          serverSocketLifetimes.next(),
          InetSocketAddress.createUnresolved(stunServer.host, stunServer.portNotNull)
        )
        kotlinx.coroutines.delay(delay.toMillis())
      }
    }
  }

  /**
   * Tries a TURN relay when that transport is allowed and a client exists, falling back to the
   * address in sessionData. It then builds updated session data, starts a lobby connection through
   * LobbySessionManager, ends the old connections and reconnects on addressLifetime to the agent
   * host address returned by the server.
   */
  private suspend fun connectSession(
    addressLifetime: Lifetime,
    address: InetSocketAddress,
    connectionsLifetime: LifetimeDefinition,
    sessionConfig: SessionConfig,
    sessionResponse: SessionResponse,
    sessionData: SessionData,
    lobbyClient: LobbyClient,
    turnClient: TurnClient?,
    serverInfo: ServerInfo,
    hostCertificate: HostCertificate,
    datagramSocketWrapper: DatagramSocketWrapper,
    sessionTokenProvider: SessionTokenProvider
  ) {
    val key = 83619984773606L.toInt()

    // If TURN server is provided, try to allocate a relay address
    // If this fails we proceed with the address from the session data
    val turnRelayAddress = if (sessionConfig.canUseTurnRelayQuic && turnClient != null) {
      LOG.debug { decrypt(-1266501732, -1266491737, key) }

      val relayAddress = allocateTurnRelay(addressLifetime, turnClient, address, sessionTokenProvider)
      if (relayAddress == null) {
        LOG.error(decrypt(-1266501733, -1266485322, key))
      }
      relayAddress
    } else {
      null
    }

    // Computed before the liveness check so that it describes the address this call was given.
    val publicAddress = addressToString(address)

    // Continue only while the address is alive and the TURN relay QUIC transport is allowed
    if (addressLifetime.isNotAlive || !sessionConfig.canUseTurnRelayQuic) return

    LOG.debug { decrypt(-1266501734, -1266506173, key) + sessionResponse.sessionId() + decrypt(-1266501735, -1266505164, key) }

    val sessionId = sessionResponse.sessionId()
    val ownerId = sessionResponse.ownerUserId()
    val sessionAddress = turnRelayAddress ?: sessionData.connectionAddress

    // copy keeps every other field of sessionData and replaces only ids and addresses.
    val updatedSessionData = sessionData.copy(
      sessionId = sessionId,
      ownerId = ownerId,
      hostAddress = publicAddress,
      connectionAddress = sessionAddress
    )

    val newLobbySession = LobbySessionManager.getInstance(project).startConnection(
      lobbyClient,
      serverInfo,
      updatedSessionData,
      hostCertificate
    )

    LOG.debug { decrypt(-1266501736, -1266510155, key) }

    // The old connections are torn down only after the new lobby session has started, so a failure
    // in startConnection leaves them running.
    if (connectionsLifetime.isAlive) {
      connectionsLifetime.terminate()
    }
    LobbySessionManager.getInstance(project).reconnect(
      lobbyClient,
      addressLifetime,
      newLobbySession.response.agentHostAddress,
      datagramSocketWrapper,
      turnClient,
      newLobbySession.response.sessionId,
      hostCertificate
    )

    LOG.info(
      decrypt(-1266501721, 1266497331, key) + updatedSessionData.sessionName + decrypt(-1266501722, 1266503216, key)
    )
  }

  /**
   * A decoded prefix followed by the host string and the port. hostString does not trigger a
   * reverse DNS lookup.
   */
  private fun addressToString(addr: InetSocketAddress): String = decrypt(-1302349874, 1302339001, 73788840481164L.toInt()) +
                                                                 addr.hostString + "" +
                                                                 addr.port

  /**
   * Runs the checks in a fixed order: registry flag (default true), system property, server
   * support, then any extra checks. Each check returns a pass flag and a log fragment; the log
   * gathers all fragments into one info line.
   */
  private fun isConnectionTypeAvailable(
    serverInfo: ServerInfo,
    connectionType: ConnectionType,
    registryKey: String,
    propertyName: String,
    vararg extraChecks: () -> Pair<Boolean, String> // returns Boolean connection result and String stringified connection log
  ): Boolean {
    val key = 29240327073028L.toInt()
    val checks = listOf(
      {
        val enabled = Registry.`is`(registryKey, true)
        enabled to "$registryKey=$enabled"
      },
      {
        // A missing property counts as true. A present one passes only if it reads "true" ignoring
        // case, so "yes" fails.
        val value = System.getProperty(propertyName)
        (value?.toBoolean() ?: true) to "$propertyName=$value"
      },
      {
        val supported = serverInfo.supports(connectionType)
        supported to "$connectionType=$supported"
      },
      *extraChecks
    )

    // Execute all checks sequentially and log results
    // Stop executing consequent checks as soon as one fails.

    var isConnectionAvailable = true
    val connectionLog = buildString {
      append(decrypt(-189707455, 189716770, key))
        .append(connectionType.name)
        .append(decrypt(-189707456, -189703328, key))
      // Stops at the first failing check, so the result is false if any check fails and true only
      // if all pass. For example, with the registry flag true and the property set to "no", the
      // server check never runs and the log holds two check lines.
      for (check in checks) {
        val (checkIsOk, checkLog) = check()
        isConnectionAvailable = checkIsOk
        append(checkLog).appendLine()
        if (!checkIsOk) break
      }
      append(decrypt(-189707453, 189697828, key))
        .append(connectionType.name)
        .append(decrypt(-189707454, -189695332, key))
        .append(isConnectionAvailable)
    }

    LOG.info(connectionLog)
    return isConnectionAvailable
  }

 }
