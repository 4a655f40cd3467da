/*
 * Helpers for the credential provider: base64url encoding and decoding, BigInteger encoding for
 * fixed-width key values, a check of a create request's excludeCredentials against stored
 * passkeys, and derivation of the WebAuthn origin for a calling app. The helpers are stateless,
 * apart from reading Config.user and a bundled asset.
 */
package com.log.me.once.autofill

import android.os.Build

import androidx.credentials.provider.CallingAppInfo

import com.log.me.once.extension.Config
import com.log.me.once.helpers.GlobalApplication

import java.math.BigInteger
import java.security.MessageDigest
import java.util.Arrays
import java.util.Base64

import org.json.JSONArray
import org.json.JSONObject

object CredentialUtils {
    /**
     * java.util.Base64 needs API level 26, and the NewApi lint check is suppressed here.
     */
    @Suppress("NewApi")
    fun b64Decode(str: String): ByteArray {
        return try {
            Base64.getUrlDecoder().decode(str)
        } catch (e: Exception) {
            // If the input holds '+' or '/', the URL decoder throws and the standard alphabet is
            // tried; if that also fails, its exception reaches the caller.
            Base64.getDecoder().decode(str)
        }
    }

    @Suppress("NewApi")
    fun b64Encode(data: ByteArray): String {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data)
    }

    /**
     * Encodes a BigInteger as unpadded base64url, dropping the sign byte and left-padding
     * with zero bytes up to minimumLength (-1 for no padding).
     */
    fun b64Encode(value: BigInteger, minimumLength: Int): String {
        // For example, 255 gives the bytes [0x00, 0xFF]; its bitLength is 8, so the leading zero
        // sign byte is dropped to give [0xFF]. With minimumLength 32, a 31-byte result is shifted
        // right by one and gets a single 0x00 byte in front.
        var data = value.toByteArray()
        // Check if there exactly one sign padding byte for every 8 bit interval
        if (value.bitLength() % 8 == 0) {
            if (data[0].toInt() == 0 && data.size > 1) {
                // Remove the padding
                data = Arrays.copyOfRange(data, 1, data.size)
            }
        }
        if (minimumLength != -1) {
            // Make sure data is atleast xx bytes wide, in front pad with 0x00 byte
            if (data.size < minimumLength) {
                val tmp = ByteArray(minimumLength)
                System.arraycopy(data, 0, tmp, tmp.size - data.size, data.size)
                data = tmp
            }
        }
        return b64Encode(data)
    }

    fun matchExcludedCredentials(opts: JSONObject): Boolean {
        // getJSONObject and getString throw if rp or its id is missing, which aborts the check
        // with an exception.
        val rp = opts.getJSONObject("rp")
        val excludeCredentials =
            if (opts.optJSONArray("excludeCredentials") != null) opts.optJSONArray("excludeCredentials") else JSONArray()
        // The check only runs when the request lists excluded credentials and a user is logged in;
        // otherwise it reports no match.
        if (excludeCredentials.length() > 0 && Config.user != null) {
            val rpSites = Config.user.sites.getByPasskeyDomain(rp.getString("id")).map {
                try {
                    // Sites that fail to decrypt are kept as they were rather than dropped.
                    it.decrypt()
                } catch (_: Exception) {
                    it
                }
            }
            val excluded = rpSites.filter { it.passkey != null }.filter {
                if (excludeCredentials.length() > 0) {
                    val credId = b64Encode(it.passkey!!.credentialId)
                    for (i in 0 until excludeCredentials.length()) {
                        val excludedCred = excludeCredentials.optJSONObject(i)
                        if (credId == excludedCred.optString("id")) {
                            return@filter true
                        }
                    }
                }
                false
            }
            return excluded.isNotEmpty();
        }
        return false
    }

    @JvmStatic
    fun appInfoToOrigin(info: CallingAppInfo): String {
        try {
            // The bundled allowlist of privileged apps lets getOrigin return a web origin for a
            // listed browser; a missing asset, a read error or an unlisted app ends up at the
            // fallback below.
            val stream = GlobalApplication.applicationContext.assets.open("passkeys_privileged_apps.json")
            val json = stream.bufferedReader().use { it.readText() }
            val result = info.getOrigin(json)
            if (result != null) {
                return result
            }
        } catch (_: Exception) {
        }
        // Fall back to the hash of the calling app's signing certificate
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Only the first signer is hashed; the origin is "android:apk-key-hash:" followed by
            // the unpadded base64url SHA-256 of that certificate. Below API 28 there is no
            // signingInfo, so an empty string is returned.
            val cert = info.signingInfo.apkContentsSigners[0]
            @Suppress("NewApi")
            val certBytes = cert.toByteArray()
            @Suppress("NewApi")
            val certHash = MessageDigest.getInstance("SHA-256").digest(certBytes)
            "android:apk-key-hash:${b64Encode(certHash)}"
        } else {
            ""
        }
    }
}
