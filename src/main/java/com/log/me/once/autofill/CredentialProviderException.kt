package com.log.me.once.autofill

/**
 * A generic error type for Credential Provider exceptions when attempting to perform
 * Passkeys operations.
 */
open class CredentialProviderException(message: String? = null) : Exception(message)
