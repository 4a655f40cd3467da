/*
 * Models one ES256 passkey for a credential provider. It is either created from a platform
 * registration request, which generates a fresh P-256 key pair and a random credential id, or
 * restored from JSON produced by toJson. create turns the stored ids and public key into a
 * registration (attestation) response, and get signs an assertion with the private key for
 * sign-in. Storage round-trips through toJson and the JSONObject constructor, which accept the
 * private key as either a base64 PKCS#8 string or a JWK object holding d, x and y.
 */
package com.log.me.once.autofill

import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.provider.ProviderCreateCredentialRequest
import androidx.credentials.provider.ProviderGetCredentialRequest
import androidx.credentials.webauthn.PublicKeyCredentialCreationOptions
import androidx.credentials.webauthn.PublicKeyCredentialRequestOptions

import com.log.me.once.autofill.fido.AuthenticatorAssertionResponse
import com.log.me.once.autofill.fido.AuthenticatorAttestationResponse
import com.log.me.once.autofill.fido.FidoPublicKeyCredential

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.SignatureException
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPrivateKeySpec
import java.security.spec.ECPublicKeySpec
import java.security.spec.PKCS8EncodedKeySpec
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.ceil

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Passkey {
    /**
     * Holds 32 random bytes for new passkeys. It is base64-encoded in toJson and decoded back by
     * the JSONObject constructor.
     */
    var credentialId: ByteArray
        protected set
    var rpId: String
        protected set
    var rpName: String
        protected set
    var userId: ByteArray
        protected set
    var userName: String
        protected set
    var userDisplayName: String
        protected set
    lateinit var publicKey: PublicKey
        protected set
    var privateKey: PrivateKey
        protected set
    /**
     * COSE algorithm identifier. New passkeys always get -7 (ES256); restored ones take the stored
     * value, or 0 from optLong when the key is absent.
     */
    var privateKeyAlgorithm: Long
        protected set
    /**
     * Serialized by toJson. The JSONObject constructor does not assign it, so it keeps its initial
     * 0 there.
     */
    var counter: Int = 0
    /**
     * UTC instant in ISO_INSTANT form, taken at creation. It is restored as stored, or as an empty
     * string when missing.
     */
    var created: String
        protected set

    @Throws(
        UnsupportedAlgorithmException::class,
        InvalidAlgorithmParameterException::class,
        NoSuchAlgorithmException::class,
        JSONException::class
    )
    /**
     * callingRequest must be a CreatePublicKeyCredentialRequest, otherwise the cast throws
     * ClassCastException.
     */
    constructor(requestCreate: ProviderCreateCredentialRequest) {
        val request: CreatePublicKeyCredentialRequest =
            requestCreate.callingRequest as CreatePublicKeyCredentialRequest

        var options: PublicKeyCredentialCreationOptions =
            PublicKeyCredentialCreationOptions(request.requestJson)
        credentialId = ByteArray(32).also {
            SecureRandom().nextBytes(it)
        }
        rpId = options.rp.id
        rpName = options.rp.name
        userId = options.user.id
        userName = options.user.name
        userDisplayName = options.user.displayName

        // An empty pubKeyCredParams list skips the check and still yields ES256. A non-empty list
        // must contain alg -7: params [-257] throw, while [-257, -7] pass.
        if (options.pubKeyCredParams.size > 0) {
            // Only ES256 (COSE algorithm -7) is supported
            var supported = options.pubKeyCredParams.filter { p ->
                p.alg == -7L
            }
            if (supported.size <= 0)
                throw UnsupportedAlgorithmException("No supported algorithm found.")
        }

        // Always generates an ES256 (P-256) key pair
        val kpg: KeyPairGenerator = KeyPairGenerator.getInstance("EC")
        // secp256r1 is the P-256 curve that ES256 requires, matching the privateKeyAlgorithm of -7
        // set below.
        kpg.initialize(ECGenParameterSpec("secp256r1"))
        val keyPair: KeyPair = kpg.genKeyPair()
        privateKeyAlgorithm = -7L
        privateKey = keyPair.private
        publicKey = keyPair.public
        created = ZonedDateTime.now(ZoneOffset.UTC)
            .format(DateTimeFormatter.ISO_INSTANT)
    }

    /**
     * Restores a passkey saved by toJson. credentialId, rpId, rpName, userId and privateKey are
     * required, because getString and get throw JSONException when they are missing; the other
     * fields fall back to an empty string or 0.
     */
    @Throws(Exception::class)
    constructor(json: JSONObject) {
        credentialId = CredentialUtils.b64Decode(json.getString("credentialId"))
        rpId = json.getString("rpId")
        rpName = json.getString("rpName")
        userId = CredentialUtils.b64Decode(json.getString("userId"))
        userName = json.optString("userName")
        userDisplayName = json.optString("userDisplayName")
        privateKeyAlgorithm = json.optLong("privateKeyAlgorithm")
        created = json.optString("created")

        // Two stored shapes are accepted: a JWK object, as written by getPrivateKeyJwt, or a
        // base64 PKCS#8 string. These match the two branches in toJson.
        val privateKeyVal = json.get("privateKey")
        if (privateKeyVal is JSONObject) {
            val keyJson = json.getJSONObject("privateKey")

            val d = CredentialUtils.b64Decode(keyJson.getString("d"))
            val x = CredentialUtils.b64Decode(keyJson.getString("x"))
            val y = CredentialUtils.b64Decode(keyJson.getString("y"))
            // Signum 1 reads the big-endian bytes as unsigned, so a coordinate whose first byte is
            // 0x80 or higher stays positive.
            val point = ECPoint(BigInteger(1, x), BigInteger(1, y))
            // The curve parameters are rebuilt for secp256r1, so d, x and y are always interpreted
            // on P-256, whatever privateKeyAlgorithm holds.
            val params = AlgorithmParameters.getInstance("EC")
            params.init(ECGenParameterSpec("secp256r1"))
            val ecParams = params.getParameterSpec(ECParameterSpec::class.java)
            val pKey = ECPublicKeySpec(point, ecParams)
            val privKey = ECPrivateKeySpec(BigInteger(1, d), ecParams)

            val keyFactory: KeyFactory = KeyFactory.getInstance("EC")
            privateKey = keyFactory.generatePrivate(privKey)
            publicKey = keyFactory.generatePublic(pKey)
        }
        else if (privateKeyVal is String) {
            // This branch assigns privateKey only.
            val key = CredentialUtils.b64Decode(privateKeyVal)
            val keySpec = PKCS8EncodedKeySpec(key)
            val keyFactory: KeyFactory = KeyFactory.getInstance("EC")
            privateKey = keyFactory.generatePrivate(keySpec)
        }
        else {
            throw Exception("Unable to parse privateKey")
        }
    }

    /**
     * Builds the registration response. The passkey's credentialId, publicKey and
     * privateKeyAlgorithm go into the attestation, together with the verified flag and the
     * caller's package name.
     */
    @Throws(ExcludedCredentialsException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun create(request: ProviderCreateCredentialRequest, verified: Boolean):
            CreatePublicKeyCredentialResponse {
        val createCredentialRequest: CreatePublicKeyCredentialRequest =
            request.callingRequest as CreatePublicKeyCredentialRequest
        val options: PublicKeyCredentialCreationOptions =
            PublicKeyCredentialCreationOptions(createCredentialRequest.requestJson)

        // Checked before any attestation data is built, so a match throws
        // ExcludedCredentialsException and no response is produced.
        if (CredentialUtils.matchExcludedCredentials(JSONObject(createCredentialRequest.requestJson)))
            throw ExcludedCredentialsException("A passkey already exists for this app.")

        val appInfo = request.callingAppInfo
        // The origin is derived from the calling app's info and passed to the attestation.
        val origin = CredentialUtils.appInfoToOrigin(appInfo)
        val attestationObject: AuthenticatorAttestationResponse =
            AuthenticatorAttestationResponse(
                options,
                credentialId,
                publicKey,
                origin,
                privateKeyAlgorithm,
                verified,
                appInfo.packageName,
                createCredentialRequest.clientDataHash
            )
        val keyCredential: FidoPublicKeyCredential =
            FidoPublicKeyCredential(credentialId, attestationObject)
        return CreatePublicKeyCredentialResponse(keyCredential.json())
    }

    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        SignatureException::class,
        JSONException::class
    )
    /**
     * Answers a sign-in request using only the first credential option. first() throws
     * NoSuchElementException on an empty list, and the cast throws if that option is not a
     * GetPublicKeyCredentialOption.
     */
    fun get(request: ProviderGetCredentialRequest, verified: Boolean): GetCredentialResponse {
        val options = request.credentialOptions.first() as GetPublicKeyCredentialOption
        val getPasskeyCredentialRequestOptions = PublicKeyCredentialRequestOptions(options.requestJson)

        val appInfo = request.callingAppInfo
        val origin = CredentialUtils.appInfoToOrigin(appInfo)
        // Built from the request options, the stored userId and the client data hash. The
        // signature is added afterwards.
        val assertionResponse = AuthenticatorAssertionResponse(
            origin,
            appInfo.packageName,
            getPasskeyCredentialRequestOptions,
            userId,
            verified,
            options.clientDataHash
        )

        // SHA256withECDSA hashes dataToSign with SHA-256 and signs it with the EC private key.
        // This is ES256, the same algorithm used at creation.
        val privateSign: Signature = Signature.getInstance("SHA256withECDSA")
        privateSign.initSign(privateKey)
        privateSign.update(assertionResponse.dataToSign())

        // The signature is set before FidoPublicKeyCredential wraps the response.
        assertionResponse.setSignature(privateSign.sign())

        val passkey = FidoPublicKeyCredential(credentialId, assertionResponse)
        val response = PublicKeyCredential(passkey.json())

        return GetCredentialResponse(response)
    }

    @Throws(JSONException::class)
    fun getPrivateKeyJwt(): JSONObject {
        val ecKey = privateKey as ECPrivateKey
        val pubKey = publicKey as ECPublicKey
        // Byte width for fixed-length encoding. P-256 has a 256-bit field: 256 / 8.0 = 32.0, and
        // ceil gives 32, so d, x and y are each encoded at 32 bytes.
        val fieldSize: Int = ceil(ecKey.params.curve.field.fieldSize / 8.0).toInt()
        val options = JSONArray()
        options.put("sign")

        val jwk = JSONObject()
        jwk.put("crv", "P-256")
        jwk.put("d", CredentialUtils.b64Encode(ecKey.s, fieldSize))
        jwk.put("ext", true)
        jwk.put("key_opts", options)
        jwk.put("kty", "EC")
        jwk.put("x", CredentialUtils.b64Encode(pubKey.w.affineX, fieldSize))
        jwk.put("y", CredentialUtils.b64Encode(pubKey.w.affineY, fieldSize))
        return jwk
    }

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("credentialId", CredentialUtils.b64Encode(credentialId))
        json.put("rpId", rpId)
        json.put("rpName", rpName)
        json.put("userId", CredentialUtils.b64Encode(userId))
        json.put("userName", userName)
        json.put("userDisplayName", userDisplayName)
        json.put("counter", counter)
        json.put("privateKeyAlgorithm", privateKeyAlgorithm)
        // A key that reports PKCS#8 encoding is stored as a base64 string. Any other format goes
        // through getPrivateKeyJwt, which also needs publicKey.
        if (privateKey.format == "PKCS#8") {
            json.put("privateKey", CredentialUtils.b64Encode(privateKey.encoded))
        }
        else { json.put("privateKey", getPrivateKeyJwt()) }
        json.put("created", created)
        return json
    }
}
