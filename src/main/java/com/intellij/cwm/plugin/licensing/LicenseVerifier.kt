/*
 * Decides whether any license entry listed by LicenseService carries a usable confirmation stamp
 * from the IDE's LicensingFacade. checkLicense walks the entries and hands each stamp to
 * checkEntry, which accepts three prefixed forms: a license server key checked by LicenseKey, a
 * signed stamp verified against a certificate chain and a freshness window, or an EAP timestamp
 * honoured only on EAP builds. An exception inside an entry check counts as rejection instead of
 * propagating. The registry key name is produced at run time by decryptString from a table that
 * loadEncryptedStrings fills once when the object initializes, with decoded entries cached in
 * decryptedStrings.
 */
package com.intellij.cwm.plugin.licensing

import com.intellij.openapi.application.impl.ApplicationInfoImpl
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.LicensingFacade
import com.jetbrains.codeWithMe.license.CertificatePathValidator
import com.jetbrains.codeWithMe.license.LicenseKey
import java.nio.charset.StandardCharsets
import java.security.Signature
import java.util.Base64
import java.util.Date
import kotlin.math.abs

@Suppress("UnstableApiUsage")
internal object LicenseVerifier {
  // Obfuscated string table, decoded lazily by decryptString
  private val encryptedStrings: Array<String?> = loadEncryptedStrings()
  /**
   * Cache of decoded entries, indexed like encryptedStrings; a null slot means that entry has not
   * been decoded yet. Both arrays hold ten slots, so decryptString's computed index must fall in
   * 0..9.
   */
  private val decryptedStrings = arrayOfNulls<String>(10)

  /**
   * Reads a Registry boolean whose key name is computed at call time by decryptString rather than
   * written as a literal; the first call decodes and caches it.
   */
  fun isRegistryFlagSet() =
    Registry.`is`(decryptString(1928563980 - (-5046 and 0xffff), 1928563980 - (-27079 and 0xffff), 70349635800897L.toInt()))

  fun getLicenseEntries(): List<String> = LicenseService.getLicenseEntries()

  fun getLicensingService(project: Project): LicenseService = project.service<LicenseService>()

  /**
   * Only requires that a stamp exists for some entry; unlike checkLicense it does not validate the
   * stamp's content.
   */
  fun hasLicenseEntry() = getLicenseEntries().any { getLicense(it) != null }

  /**
   * True as soon as one entry passes checkEntry; an empty entry list yields false.
   */
  fun checkLicense() = getLicenseEntries().any(::checkEntry)

  /**
   * Dispatches on the stamp's prefix, and the first matching branch wins; a missing stamp, an
   * unknown prefix or any exception all yield false.
   */
  private fun checkEntry(entry: String): Boolean {
    return runCatching {
      // This return leaves checkEntry itself, because runCatching's lambda is inlined.
      val license = getLicense(entry) ?: return false
      when {
        license.startsWith(LicenseConstants.keyPrefix()) -> {
          val licenseServerLicenseKey = license.substring(LicenseConstants.keyPrefix().length)
          // The server key is checked against the entry name; an exception while parsing or
          // checking the key counts as invalid.
          runCatching { !LicenseKey(licenseServerLicenseKey).isInvalidFor(entry) }.getOrDefault(false)
        }
        license.startsWith(LicenseConstants.stampPrefix()) -> {
          val licenseData = license.substring(LicenseConstants.stampPrefix().length)
          runCatching {
            val licenseDataParts = licenseData.split("")
            val base64Decoder = Base64.getDecoder()

            val expirationDate = licenseDataParts[0]
            val expirationTime = licenseDataParts[1].toLong()
            val otherData = licenseDataParts[2]
            val licensePublicKey = licenseDataParts[3]
            val signatureBytes = base64Decoder.decode(licenseDataParts[4])
            val certificateBytes = base64Decoder.decode(licenseDataParts[5])

            // Every part from index 6 onward is base64-decoded and handed to the certificate
            // validator along with the certificate.
            val licenseHashes = (6 until licenseDataParts.size).map { base64Decoder.decode(licenseDataParts[it]) }

            val sig = Signature.getInstance(licensePublicKey)
            val rootCertificates = listOf(
              LicenseConstants.firstRootCertificate().toByteArray(StandardCharsets.UTF_8),
              LicenseConstants.secondRootCertificate().toByteArray(StandardCharsets.UTF_8)
            )
            // The signature is initialised with the certificate that CertificatePathValidator
            // returns after validating certificateBytes against the two root certificates; if
            // validation throws, the enclosing runCatching turns it into false.
            sig.initVerify(CertificatePathValidator(rootCertificates).validate(certificateBytes, licenseHashes, true).getCertificate())

            // The signed payload is the decimal text of expirationTime followed directly by
            // otherData, in UTF-8; the signature decoded from part 4 must match it.
            val bLicenseId = expirationTime.toString() + "" + otherData
            sig.update(bLicenseId.toByteArray(StandardCharsets.UTF_8))
            val isVerified = sig.verify(signatureBytes)
            // A valid signature is not enough: part 0 must equal part 2, and the stamp time must
            // lie within stampTimeout of now in either direction, since the difference is
            // absolute. Example: if stampTimeout returned 1000, a stamp 400 ms in the future
            // passes and one 1500 ms old fails.
            if (isVerified && expirationDate == otherData) {
              val currentTime = System.currentTimeMillis()
              abs(currentTime - expirationTime) < LicenseConstants.stampTimeout()
            }
            else false
          }.getOrDefault(false)
        }
        license.startsWith(LicenseConstants.eapPrefix()) -> {
          // EAP stamps are rejected outright on non-EAP builds.
          if (!ApplicationInfoImpl.getShadowInstance().isEAP) return false
          // The text after the prefix must parse as a Long, which Date reads as epoch
          // milliseconds; the stamp holds until that instant passes.
          val timestamp = license.substring(LicenseConstants.eapPrefix().length).toLongOrNull() ?: return false
          runCatching { Date().before(Date(timestamp)) }.getOrDefault(false)
        }
        else -> false
      }
    }.getOrDefault(false)
  }

  private fun getLicense(entry: String): String? {
    // Without a facade instance no entry has a stamp, so every check built on getLicense fails.
    val licensingFacadeInstance = LicensingFacade.getInstance() ?: return null
    return licensingFacadeInstance.getConfirmationStamp(entry)
  }

  // Unpacks the length-prefixed, XOR-masked chunks of the string table
  private fun loadEncryptedStrings(): Array<String?> {
    // Each of the two segments below starts with a chunk of fixed length, followed by chunks whose
    // length is the code of the character just before them.
    val strings = arrayOfNulls<String>(10)
    var count = 0
    var data = "EdklRv8o6j5mvwBk3b1Ntlbd\u000542aS1\u0005qShvc\u0005LqD83\u0005s7cDH"
    var length = data.length
    var chunkLength = 24
    var offset = -1
    var mask = 18
    var lastSegment = false
    // offset starts at -1 and is incremented at the top, so each later pass steps over the length
    // character the previous pass read.
    while (true) {
      offset++
      val chars = data.substring(offset, offset + chunkLength).toCharArray()
      var index = 0
      do {
        // Each character is XORed with the segment mask combined with a position key from
        // chunkKey, which repeats every seven positions.
        chars[index] = (chars[index].code xor (mask xor chunkKey(index))).toChar()
        index++
      } while (index < chars.size)
      strings[count++] = String(chars).intern()
      offset += chunkLength
      // If characters remain, the one at offset is a length prefix rather than data; its code
      // becomes the next chunk's length.
      if (offset < length) {
        chunkLength = data[offset].code
        continue
      }
      // The loop ends once the second segment is used up; otherwise it switches to that segment
      // with its own first-chunk length and mask.
      if (lastSegment) break
      data = "dmfZZ0IQtb5\u0005G9epO\u0005brnto\u0005aqDmW\u00054Z4eX"
      length = data.length
      chunkLength = 11
      offset = -1
      mask = 92
      lastSegment = true
    }
    return strings
  }

  /**
   * Position key for loadEncryptedStrings; position 7 reuses the key of position 0.
   */
  private fun chunkKey(position: Int): Int = when (position % 7) {
    0 -> 21; 1 -> 46; 2 -> 98; 3 -> 26; 4 -> 95; 5 -> 51
    else -> 97
  }

  // Decodes one table entry; the arguments select the entry and seed the rolling XOR keys
  private fun decryptString(id: Int, seed: Int, key: Int): String {
    // The entry index is recovered from id and key with a fixed constant and cut to 16 bits; it
    // must land within the ten-slot tables or the array access throws.
    val index = (id xor key xor 0xffffef83.toInt()) and 0xffff
    decryptedStrings[index]?.let { return it }
    val chars = encryptedStrings[index]!!.toCharArray()
    // The low byte of the first character selects a shift from keyShift, which is subtracted from
    // both starting keys and wrapped into 0..255.
    val shift = keyShift(chars[0].code and 0xff)
    val mixed = seed xor key
    // Example: if the low byte of mixed is 10 and shift is 38, evenKey is -28 and becomes 228.
    var evenKey = (mixed and 0xff) - shift
    if (evenKey < 0) evenKey += 256
    var oddKey = ((mixed and 0xffff) ushr 8) - shift
    if (oddKey < 0) oddKey += 256
    // Even and odd positions use separate rolling keys; after each character is decoded, its key
    // is rotated right three bits within a byte and XORed with that decoded character, so each
    // character depends on earlier ones of the same parity.
    for (i in chars.indices) {
      if (i % 2 == 0) {
        chars[i] = (chars[i].code xor evenKey).toChar()
        evenKey = ((evenKey ushr 3) or (evenKey shl 5) xor chars[i].code) and 0xff
      }
      else {
        chars[i] = (chars[i].code xor oddKey).toChar()
        oddKey = ((oddKey ushr 3) or (oddKey shl 5) xor chars[i].code) and 0xff
      }
    }
    val result = String(chars).intern()
    decryptedStrings[index] = result
    return result
  }

  /**
   * Maps a byte selector to the shift used by decryptString; a selector missing from the table,
   * such as 255, falls back to 42.
   */
  private fun keyShift(selector: Int): Int = when (selector) {
    0 -> 38; 1 -> 45; 2 -> 65; 3 -> 17; 4 -> 68; 5 -> 190; 6 -> 123; 7 -> 201; 8 -> 164; 9 -> 199
    10 -> 77; 11 -> 136; 12 -> 225; 13 -> 3; 14 -> 144; 15 -> 90; 16 -> 51; 17 -> 169; 18 -> 89; 19 -> 247
    20 -> 11; 21 -> 243; 22 -> 245; 23 -> 32; 24 -> 142; 25 -> 205; 26 -> 30; 27 -> 250; 28 -> 222; 29 -> 178
    30 -> 34; 31 -> 155; 32 -> 62; 33 -> 151; 34 -> 209; 35 -> 41; 36 -> 64; 37 -> 99; 38 -> 148; 39 -> 93
    40 -> 9; 41 -> 198; 42 -> 16; 43 -> 179; 44 -> 58; 45 -> 117; 46 -> 156; 47 -> 2; 48 -> 220; 49 -> 47
    50 -> 31; 51 -> 28; 52 -> 189; 53 -> 214; 54 -> 61; 55 -> 59; 56 -> 232; 57 -> 219; 58 -> 91; 59 -> 146
    60 -> 57; 61 -> 48; 62 -> 191; 63 -> 147; 64 -> 158; 65 -> 112; 66 -> 212; 67 -> 46; 68 -> 69; 69 -> 92
    70 -> 150; 71 -> 162; 72 -> 253; 73 -> 176; 74 -> 56; 75 -> 202; 76 -> 224; 77 -> 216; 78 -> 83; 79 -> 63
    80 -> 244; 81 -> 195; 82 -> 237; 83 -> 163; 84 -> 249; 85 -> 87; 86 -> 182; 87 -> 196; 88 -> 53; 89 -> 36
    90 -> 44; 91 -> 170; 92 -> 229; 93 -> 21; 94 -> 96; 95 -> 111; 96 -> 49; 97 -> 124; 98 -> 226; 99 -> 7
    100 -> 52; 101 -> 27; 102 -> 125; 103 -> 19; 104 -> 79; 105 -> 252; 106 -> 37; 107 -> 188; 108 -> 102; 109 -> 5
    110 -> 88; 111 -> 160; 112 -> 246; 113 -> 55; 114 -> 138; 115 -> 248; 116 -> 255; 117 -> 121; 118 -> 12; 119 -> 141
    120 -> 254; 121 -> 137; 122 -> 183; 123 -> 72; 124 -> 76; 125 -> 100; 126 -> 134; 127 -> 15; 128 -> 80; 129 -> 40
    130 -> 206; 131 -> 235; 132 -> 1; 133 -> 94; 134 -> 126; 135 -> 130; 136 -> 35; 137 -> 116; 138 -> 181; 139 -> 173
    140 -> 110; 141 -> 8; 142 -> 109; 143 -> 133; 144 -> 194; 145 -> 131; 146 -> 145; 147 -> 172; 148 -> 204; 149 -> 4
    150 -> 98; 151 -> 120; 152 -> 71; 153 -> 74; 154 -> 192; 155 -> 207; 156 -> 210; 157 -> 186; 158 -> 23; 159 -> 165
    160 -> 60; 161 -> 113; 162 -> 29; 163 -> 208; 164 -> 174; 165 -> 33; 166 -> 6; 167 -> 228; 168 -> 233; 169 -> 108
    170 -> 203; 171 -> 140; 172 -> 240; 173 -> 67; 174 -> 10; 175 -> 118; 176 -> 251; 177 -> 129; 178 -> 211; 179 -> 166
    180 -> 135; 181 -> 223; 182 -> 180; 183 -> 139; 184 -> 105; 185 -> 239; 186 -> 236; 187 -> 66; 188 -> 213; 189 -> 168
    190 -> 107; 191 -> 171; 192 -> 101; 193 -> 75; 194 -> 157; 195 -> 86; 196 -> 177; 197 -> 50; 198 -> 39; 199 -> 238
    200 -> 25; 201 -> 132; 202 -> 82; 203 -> 184; 204 -> 70; 205 -> 175; 206 -> 73; 207 -> 43; 208 -> 122; 209 -> 85
    210 -> 84; 211 -> 143; 212 -> 234; 213 -> 185; 214 -> 97; 215 -> 242; 216 -> 153; 217 -> 114; 218 -> 217; 219 -> 18
    220 -> 14; 221 -> 154; 222 -> 106; 223 -> 127; 224 -> 193; 225 -> 20; 226 -> 159; 227 -> 81; 228 -> 22; 229 -> 54
    230 -> 0; 231 -> 197; 232 -> 104; 233 -> 167; 234 -> 119; 235 -> 95; 236 -> 218; 237 -> 149; 238 -> 187; 239 -> 128
    240 -> 231; 241 -> 227; 242 -> 78; 243 -> 215; 244 -> 161; 245 -> 200; 246 -> 103; 247 -> 115; 248 -> 152; 249 -> 13
    250 -> 24; 251 -> 230; 252 -> 26; 253 -> 241; 254 -> 221
    else -> 42
  }
}
