package com.log.me.once.autofill.fido

import androidx.credentials.webauthn.AuthenticatorResponse
import androidx.credentials.webauthn.Cbor
import androidx.credentials.webauthn.PublicKeyCredentialCreationOptions
import com.log.me.once.autofill.UnsupportedAlgorithmException
import java.math.BigInteger
import java.security.PublicKey
import java.security.interfaces.ECPublicKey
import kotlin.math.ceil

/**
 * The authenticator's answer to a registration (WebAuthn create): clientDataJSON, and an
 * attestation object in the "none" format whose authenticatorData holds the SHA-256 of the rp id,
 * the flags (user present, user verified when [verified], backup eligible and backed up, since the
 * vault syncs), a zero counter and AAGUID, the credential id and the COSE form of [publicKey]. The
 * CBOR and JSON encodings are done by androidx.credentials.webauthn; this class turns the stored
 * key into its COSE form.
 */
class AuthenticatorAttestationResponse(
    options: PublicKeyCredentialCreationOptions,
    credentialId: ByteArray,
    publicKey: PublicKey,
    origin: String,
    privateKeyAlgorithm: Long,
    verified: Boolean,
    packageName: String,
    clientDataHash: ByteArray?
) : AuthenticatorResponse by androidx.credentials.webauthn.AuthenticatorAttestationResponse(
    options, credentialId, coseKey(publicKey, privateKeyAlgorithm), origin,
    true, verified, true, true, packageName, clientDataHash
) {
    companion object {
        /**
         * COSE_Key (RFC 8152) of an EC2 P-256 key: kty 2, alg, crv 1, x and y as 32-byte strings.
         */
        @JvmStatic
        fun coseKey(publicKey: PublicKey, algorithm: Long): ByteArray {
            val key = publicKey as? ECPublicKey
                ?: throw UnsupportedAlgorithmException("Only EC keys are supported.")
            val size = ceil(key.params.curve.field.fieldSize / 8.0).toInt()
            val cose = LinkedHashMap<Any, Any>()
            cose[1L] = 2L
            cose[3L] = algorithm
            cose[-1L] = 1L
            cose[-2L] = unsigned(key.w.affineX, size)
            cose[-3L] = unsigned(key.w.affineY, size)
            return Cbor().encode(cose)
        }

        private fun unsigned(value: BigInteger, size: Int): ByteArray {
            val bytes = value.toByteArray()
            val out = ByteArray(size)
            val n = minOf(bytes.size, size)
            System.arraycopy(bytes, bytes.size - n, out, size - n, n)
            return out
        }
    }
}
