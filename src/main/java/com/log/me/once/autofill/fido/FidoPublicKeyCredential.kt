package com.log.me.once.autofill.fido

import androidx.credentials.webauthn.AuthenticatorResponse

/**
 * A public-key credential as the calling app receives it: the JSON of a WebAuthn
 * PublicKeyCredential (id and rawId in base64url, type "public-key", the response, attachment
 * "platform" and empty client extension results) that CreatePublicKeyCredentialResponse and
 * PublicKeyCredential take.
 */
class FidoPublicKeyCredential(
    private val rawId: ByteArray,
    private val response: AuthenticatorResponse
) {
    fun json(): String =
        androidx.credentials.webauthn.FidoPublicKeyCredential(rawId, response, "platform").json()
}
