package com.log.me.once.autofill.fido

import androidx.credentials.webauthn.AuthenticatorResponse
import androidx.credentials.webauthn.PublicKeyCredentialRequestOptions

/**
 * The authenticator's answer to a sign-in (WebAuthn get): clientDataJSON, authenticatorData (rp id
 * hash, flags: user present, user verified when [verified], backup eligible and backed up; zero
 * counter), the signature over authenticatorData || SHA-256(clientDataJSON) (or the caller's
 * clientDataHash) and the user handle. The encodings are done by androidx.credentials.webauthn.
 */
class AuthenticatorAssertionResponse private constructor(
    private val response: androidx.credentials.webauthn.AuthenticatorAssertionResponse
) : AuthenticatorResponse by response {

    constructor(
        origin: String,
        packageName: String,
        options: PublicKeyCredentialRequestOptions,
        userId: ByteArray,
        verified: Boolean,
        clientDataHash: ByteArray?
    ) : this(
        androidx.credentials.webauthn.AuthenticatorAssertionResponse(
            options, ByteArray(0), origin, true, verified, true, true, userId, packageName, clientDataHash
        )
    )

    /** The bytes the credential's private key signs. */
    fun dataToSign(): ByteArray = response.dataToSign()

    fun setSignature(signature: ByteArray) {
        response.signature = signature
    }
}
