/*
 * Credential-provider error type; adds no behaviour to its parent exception.
 */
package com.log.me.once.autofill

class ExcludedCredentialsException(message: String) : CredentialProviderException(message)
