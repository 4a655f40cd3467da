/*
 * Serves as an Android Credential Manager provider: the framework calls the two begin methods,
 * which turn a request into entries built from the app's stored sites and passkeys. On a get
 * request, each option is routed by its type to a password or passkey lookup. Passwords are
 * matched against the calling package and passkeys against the relying-party id. On a create
 * request, one entry is offered for the logged-in user or, if nobody is logged in, for the last
 * user id kept in SecurePreferences. Each entry carries a PendingIntent for one of the companion
 * actions, whose CREDENTIAL_DATA bundle holds the user id, a site id for get entries and a
 * verificationRequired flag; the activity that handles the intent reads that bundle.
 */
package com.log.me.once.autofill

import android.app.PendingIntent
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Bundle
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import android.util.Log

import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.ClearCredentialUnknownException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnknownException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialUnknownException
import androidx.credentials.provider.BeginCreateCredentialRequest
import androidx.credentials.provider.BeginCreateCredentialResponse
import androidx.credentials.provider.BeginCreatePasswordCredentialRequest
import androidx.credentials.provider.BeginCreatePublicKeyCredentialRequest
import androidx.credentials.provider.BeginGetCredentialRequest
import androidx.credentials.provider.BeginGetCredentialResponse
import androidx.credentials.provider.BeginGetPasswordOption
import androidx.credentials.provider.BeginGetPublicKeyCredentialOption
import androidx.credentials.provider.CreateEntry
import androidx.credentials.provider.CredentialEntry
import androidx.credentials.provider.PasswordCredentialEntry
import androidx.credentials.provider.ProviderClearCredentialStateRequest
import androidx.credentials.provider.PublicKeyCredentialEntry

import com.log.me.once.R
import com.log.me.once.content.SecurePreferences
import com.log.me.once.extension.Config

import java.time.Instant
import java.util.Random

import org.json.JSONArray
import org.json.JSONObject

class CredentialProviderService : androidx.credentials.provider.CredentialProviderService() {
    val TAG = "CredentialProviderService"

    /**
     * Gathers entries from every option into one response; an unsupported option type is only
     * logged and adds nothing, so a request with only such options yields an empty response rather
     * than an error.
     */
    private fun getCredentialResponse(request: BeginGetCredentialRequest): BeginGetCredentialResponse {
        // This is null when the framework supplies no calling app info, and it is passed on as
        // such.
        val callingPackage = request.callingAppInfo?.packageName
        val responses = mutableListOf<CredentialEntry>()
        for (option in request.beginGetCredentialOptions) {
            if (option is BeginGetPasswordOption) {
                Log.i(TAG, "Request to get password")
                responses.addAll(getPasswordData(callingPackage, option))
            } else if (option is BeginGetPublicKeyCredentialOption) {
                Log.i(TAG, "Request to get passkey")
                responses.addAll(getPasskeyData(callingPackage, option))
            } else {
                Log.i(TAG, "Request not supported")
            }
        }
        return BeginGetCredentialResponse(responses)
    }

    private fun getPasswordData(callingPackage: String?, option: BeginGetPasswordOption): Collection<CredentialEntry> {
        val packageName = "android-app://$callingPackage"
        val sites = Utils.matchPasswords(applicationContext) {
            it.matcher(packageName).find()
        }
        return sites.map { site ->
            val username = site.decrypt(site.login.inputs.username, "")
            val extras = Bundle().apply {
                // siteId and userId tell the handling activity which stored site and account the
                // chosen entry belongs to.
                putInt("siteId", site.id)
                putInt("userId", Config.user.id)
                // Flag 2048 on the site is copied into the bundle as the per-entry
                // verificationRequired value.
                putBoolean("verificationRequired", site.hasFlag(2048))
            }
            PasswordCredentialEntry(
                applicationContext,
                username,
                createPendingIntent(GET_PASSWORD_INTENT_ACTION, extras),
                option,
                site.name,
                Instant.ofEpochMilli(site.login.time * 1000),
                Icon.createWithResource(applicationContext, R.drawable.app_icon_light),
            )
        }
    }

    private fun getPasskeyData(callingPackage: String?, option: BeginGetPublicKeyCredentialOption): Collection<CredentialEntry> {
        val opts = JSONObject(option.requestJson)
        // optString returns an empty string when rpId is absent, so only sites matching an empty
        // id are considered in that case.
        val rpId = opts.optString("rpId")
        val isRequired = opts.optString("userVerification", "") == "required"
        // A missing allowCredentials array is replaced by an empty one, which the filter below
        // treats as allowing every passkey.
        val allowedCredentials = if (opts.optJSONArray("allowCredentials") != null) opts.optJSONArray("allowCredentials") else JSONArray()

        val passkeys = Utils.matchPasskeys(applicationContext) {
            rpId == it
        }.map {
            // A decrypt failure is logged and the site is kept as it was, so one bad record does
            // not abort the whole lookup.
            try {
                it.decrypt()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to decrypt: ${it.id}: ${it.name} - ", e)
                it
            }
        }

        val allowed = passkeys.filter { it.passkey != null }.filter {
            if (allowedCredentials.length() == 0) {
                return@filter true
            }
            // The stored credential id is encoded as unpadded base64url and compared as an exact
            // string with each allowCredentials id; non-object entries in the array are skipped.
            val credId = CredentialUtils.b64Encode(it.passkey!!.credentialId)
            for (i in 0 until allowedCredentials.length()) {
                val allowedCred = allowedCredentials.optJSONObject(i)
                if (allowedCred != null && credId == allowedCred.optString("id")) {
                    return@filter true
                }
            }
            false
        }

        return allowed.map {
            val passkey = it.passkey!!
            val extras = Bundle().apply {
                putInt("siteId", it.id)
                putInt("userId", Config.user.id)
                // Verification is required if the site has flag 2048 or if the relying party asked
                // for userVerification "required"; either one is enough.
                putBoolean("verificationRequired", it.hasFlag(2048) || isRequired)
            }
            PublicKeyCredentialEntry(
                applicationContext,
                passkey.userName,
                createPendingIntent(GET_PASSKEY_INTENT_ACTION, extras),
                option,
                it.name,
                Instant.ofEpochMilli(it.login.time * 1000),
                Icon.createWithResource(applicationContext, R.drawable.app_icon_light),
                false,
            )
        }
    }

    /**
     * Builds the PendingIntent that the framework fires when the user picks an entry; setPackage
     * limits it to an activity in this app.
     */
    private fun createPendingIntent(action: String, extra: Bundle? = null): PendingIntent {
        val intent = Intent(action).setPackage(packageName)
        extra?.let { intent.putExtra("CREDENTIAL_DATA", it) }
        return PendingIntent.getActivity(
            applicationContext,
            Random().nextInt(9999) + 1,
            intent,
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private fun createCredentialEntries(request: BeginCreateCredentialRequest): List<CreateEntry> {
        val uid: Int
        val username: String
        val siteCount: Int
        val u2fCount: Int
        val requirePassword: Boolean
        // When a user is logged in, counts of their logins of type 1 and type 8 are reported as
        // the password and passkey counts on the entry.
        if (Utils.hasUser(applicationContext)) {
            uid = Config.user.id
            username = Config.user.name
            siteCount = Config.user.sites.filter { it.login?.type == 1 }.size
            u2fCount = Config.user.sites.filter { it.login?.type == 8 }.size
            requirePassword = false
        } else {
            val sp = SecurePreferences.create(SecurePreferences.GlobalName, applicationContext)
            // Without a logged-in session, the account falls back to the last user id in the
            // global preferences; its username is read from that user's own store, and the counts
            // stay zero.
            val secSp = SecurePreferences.createByUserId(sp.getInt("lastUserId", 0), applicationContext)
            uid = sp.getInt("lastUserId", 0)
            username = secSp.getString("username", "").toString()
            requirePassword = true
            siteCount = 0
            u2fCount = 0
        }
        // With no known account, such as a fresh install where lastUserId defaults to 0, no create
        // entry is offered at all.
        if (uid == 0 || username.isEmpty()) {
            return emptyList()
        }
        val builders: List<CreateEntry.Builder>
        if (request is BeginCreatePasswordCredentialRequest) {
            val extras = Bundle().apply {
                putInt("userId", uid)
                putBoolean("verificationRequired", requirePassword) // Reprompt if nobody is logged in
            }
            builders = listOf(
                CreateEntry.Builder(
                    username,
                    createPendingIntent(CREATE_PASSWORD_INTENT_ACTION, extras)
                )
            )
        } else if (request is BeginCreatePublicKeyCredentialRequest) {
            val opts = JSONObject(request.requestJson)
            // This is true when a stored passkey for this relying party has an id listed in
            // excludeCredentials.
            val exclude = CredentialUtils.matchExcludedCredentials(opts)
            val criteria = opts.optJSONObject("authenticatorSelection")
            val isAuthenticatorRequired = criteria != null && criteria.optString("userVerification", "") == "required"
            val extras = Bundle().apply {
                putInt("userId", uid)
                // If an excluded credential already exists, verification is turned off; otherwise
                // it is needed when nobody is logged in or when the authenticator selection
                // requires user verification.
                putBoolean("verificationRequired", if (exclude) false else (requirePassword || isAuthenticatorRequired) )
            }
            builders = listOf(
                CreateEntry.Builder(
                    username,
                    createPendingIntent(CREATE_PASSKEY_INTENT_ACTION, extras)
                )
            )
        } else {
            // Other create request types get no entries, so the response is empty.
            builders = emptyList()
        }
        return builders.map { builder ->
            if (siteCount > 0) {
                builder.setPasswordCredentialCount(siteCount)
            }
            if (u2fCount > 0) {
                builder.setPublicKeyCredentialCount(u2fCount)
            }
            builder.build()
        }
    }

    private fun createCredentialResponse(request: BeginCreateCredentialRequest): BeginCreateCredentialResponse {
        val responses = createCredentialEntries(request)
        return BeginCreateCredentialResponse.Builder()
            .setCreateEntries(responses)
            .build()
    }

    /**
     * Called when a password or passkey is being saved; offers a create entry for the current
     * or last signed-in account.
     */
    override fun onBeginCreateCredentialRequest(
        request: BeginCreateCredentialRequest,
        cancellationSignal: CancellationSignal,
        callback: OutcomeReceiver<BeginCreateCredentialResponse, CreateCredentialException>
    ) {
        Log.i(TAG, "onBeginCreateCredentialRequest")
        try {
            val time = System.currentTimeMillis()
            // Timing covers only building the response and is logged with the entry count.
            val response = createCredentialResponse(request)
            val deltaTime = System.currentTimeMillis() - time
            Log.i(TAG, "onBeginCreateCredentialRequest with ${response.createEntries.size} items in ${deltaTime}ms")
            callback.onResult(response)
        } catch (e: Exception) {
            // Any failure is reported to the framework as an unknown create error instead of
            // crashing the service, and the callback is still answered.
            Log.i(TAG, "onBeginCreateCredentialRequest error", e)
            callback.onError(CreateCredentialUnknownException())
        }
    }

    /**
     * Called when credentials are requested; returns the matching password and passkey entries.
     */
    override fun onBeginGetCredentialRequest(
        request: BeginGetCredentialRequest,
        cancellationSignal: CancellationSignal,
        callback: OutcomeReceiver<BeginGetCredentialResponse, GetCredentialException>
    ) {
        Log.i(TAG, "onBeginGetCredentialRequest")
        try {
            val time = System.currentTimeMillis()
            val response = getCredentialResponse(request)
            val deltaTime = System.currentTimeMillis() - time
            Log.i(TAG, "onBeginGetCredentialRequest with ${response.credentialEntries.size} items in ${deltaTime}ms")
            callback.onResult(response)
        } catch (e: Exception) {
            // As on create, any failure during lookup becomes a GetCredentialUnknownException.
            Log.i(TAG, "onBeginGetCredentialRequest error", e)
            callback.onError(GetCredentialUnknownException())
        }
    }

    /**
     * This request is never fulfilled; the callback always gets ClearCredentialUnknownException.
     */
    override fun onClearCredentialStateRequest(
        request: ProviderClearCredentialStateRequest,
        cancellationSignal: CancellationSignal,
        callback: OutcomeReceiver<Void?, ClearCredentialException>
    ) {
        callback.onError(ClearCredentialUnknownException())
    }

    /**
     * These actions link the PendingIntents built above to the activities that must declare them
     * to handle the chosen entry.
     */
    companion object {
        const val CREATE_PASSKEY_INTENT_ACTION = "com.log.me.once.autofill.CREATE_PASSKEY"
        const val CREATE_PASSWORD_INTENT_ACTION = "com.log.me.once.autofill.CREATE_PASSWORD"
        const val GET_PASSWORD_INTENT_ACTION = "com.log.me.once.autofill.GET_PASSWORD"
        const val GET_PASSKEY_INTENT_ACTION = "com.log.me.once.autofill.GET_PASSKEY"
    }
}
