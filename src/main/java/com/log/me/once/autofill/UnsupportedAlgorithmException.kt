/*
 * Thrown when a creation request lists no ES256 (COSE -7) algorithm.
 */
package com.log.me.once.autofill

class UnsupportedAlgorithmException(message: String) : CredentialProviderException(message) {
}
