/*
 * Manages a device-bound P-256 signing key in the Android Keystore for the license flow.
 * publicKeyBase64 creates the key pair on first use and returns the public key for registration.
 * signMessage signs server challenges with the private key, and deviceId derives a stable hex
 * identifier from the public key. Only Base64 public keys and signatures ever leave this class.
 */
package com.calrorex.npcmonitortest.license

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

class LicenseCrypto(context: Context) {
    private val prefs = context.getSharedPreferences("npc_license_crypto", Context.MODE_PRIVATE)
    private val alias = "npc_monitor_license_p256_v1"

    /**
     * Returns null instead of creating a key when no certificate exists under alias.
     */
    internal fun currentPublicKeyBase64(): String? {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        return keyStore.getCertificate(alias)?.publicKey?.encoded?.let { encoded ->
            Base64.encodeToString(encoded, Base64.NO_WRAP)
        }
    }

    /**
     * Synchronized so that two concurrent callers on this instance cannot both find no key and
     * each generate one.
     */
    @Synchronized
    fun publicKeyBase64(): String {
        if (CommercialCanaryRuntime.latched()) {
            // Once latched, only an already existing key is used; no new key is generated.
            return requireNotNull(currentPublicKeyBase64()) {
                "CANARY_LOCAL_STOP"
            }
        }

        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

        // Reuse the stored key pair when both the private key and its certificate exist.
        val keyPair = keyStore.getKey(alias, null)?.let { storedPrivateKey ->
            keyStore.getCertificate(alias)?.let { certificate ->
                KeyPair(certificate.publicKey, storedPrivateKey as PrivateKey)
            }
        }

        // The provider stores the generated pair in the Keystore under alias, so later calls take
        // the reuse path.
        val finalKeyPair = keyPair ?: run {
            val keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
            keyPairGenerator.initialize(
                KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build()
            )
            keyPairGenerator.generateKeyPair()
        }

        return Base64.encodeToString(finalKeyPair.public.encoded, Base64.NO_WRAP)
    }

    /**
     * Throws when no key exists yet, so publicKeyBase64 must have run first. The result is a
     * Base64 DER-encoded ECDSA signature over the message's UTF-8 bytes.
     */
    fun signMessage(message: String): String {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val privateKey = keyStore.getKey(alias, null) as? PrivateKey
            ?: throw IllegalStateException("Không tìm thấy khóa bảo mật của thiết bị")
        return Signature.getInstance("SHA256withECDSA").run {
            initSign(privateKey)
            update(message.toByteArray(Charsets.UTF_8))
            Base64.encodeToString(sign(), Base64.NO_WRAP)
        }
    }

    /**
     * Gives the SHA-256 of the DER public key as 64 lowercase hex characters. It goes through
     * publicKeyBase64, so it may generate a key, or throw when latched with no key.
     */
    fun deviceId(): String {
        val publicKeyDer = Base64.decode(publicKeyBase64(), Base64.DEFAULT)
        val digest = MessageDigest.getInstance("SHA-256").digest(publicKeyDer)
        return digest.joinToString("") { "%02x".format(it) }
    }
}
