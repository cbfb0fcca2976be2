/*
 * Encrypts short point text with an AES-GCM key held in AndroidKeyStore and saves it as three
 * SharedPreferences strings per entry key. save and load turn a profile and point into an entry
 * key. saveAt and loadAt then encrypt or decrypt with that key and the kind as AAD, so a record
 * moved under another key or kind fails authentication. prune and delete remove records.
 */
package com.calrorex.npcmonitortest

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Stores point text with AES-256-GCM under a non-exportable AndroidKeyStore key.
 * Only the kind, IV and ciphertext are persisted; the entry key and kind are bound as AAD.
 */
class PointTextSecureStore(
    context: Context,
    storeName: String = "point_text_secure_store_v1",
    private val keyAlias: String = "auto_boss_point_text_aes_gcm_v1"
) {
    enum class Kind { TEXT, PASSWORD }

    data class Entry(val kind: Kind, val value: String)

    private val prefs = context.applicationContext.getSharedPreferences(storeName, Context.MODE_PRIVATE)

    internal fun storageKey(profile: Int, point: Int): String {
        /**
         * Only profiles 1..3 and points 1..25 are accepted; for example, profile 2, point 7
         * becomes "profile_2_point_7".
         */
        require(profile in 1..3) { "Invalid profile" }
        require(point in 1..25) { "Invalid point" }
        return "profile_${profile}_point_$point"
    }

    private fun secretKey(): SecretKey {
        // load(null) must run before the keystore is queried, and an existing key under keyAlias
        // is reused so older ciphertexts still decrypt.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(keyAlias, null) as? SecretKey)?.let { return it }

        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore"
        )
        val spec = KeyGenParameterSpec.Builder(
            keyAlias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        // A new 256-bit GCM key is generated only when no key exists under the alias.
        generator.init(spec)
        return generator.generateKey()
    }

    fun save(profile: Int, point: Int, kind: Kind, value: String): Boolean =
        saveAt(storageKey(profile, point), kind, value)

    internal fun saveAt(entryKey: String, kind: Kind, value: String): Boolean {
        // Entry keys are limited to 1..150 letters, digits, underscores, colons or dashes.
        require(entryKey.matches(Regex("[A-Za-z0-9_:-]{1,150}")))
        require(value.isNotEmpty()) { "Empty Point Text" }
        require(value.length <= POINT_TEXT_MAX_LENGTH) { "Point Text too long" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed in, so the cipher generates one, which is read from cipher.iv and stored
        // next to the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        // Binds the ciphertext to its entry key and kind.
        cipher.updateAAD("$entryKey:${kind.name}".toByteArray(StandardCharsets.UTF_8))
        val ciphertext = cipher.doFinal(value.toByteArray(StandardCharsets.UTF_8))
        val iv = cipher.iv
        // commit writes synchronously, and false means the three strings were not persisted.
        return prefs.edit()
            .putString("${entryKey}_kind", kind.name)
            .putString("${entryKey}_iv", Base64.encodeToString(iv, Base64.NO_WRAP))
            .putString("${entryKey}_data", Base64.encodeToString(ciphertext, Base64.NO_WRAP))
            .commit()
    }

    fun load(profile: Int, point: Int): Entry? =
        loadAt(storageKey(profile, point))

    internal fun loadAt(entryKey: String): Entry? {
        require(entryKey.matches(Regex("[A-Za-z0-9_:-]{1,150}")))
        // Counting the three parts tells an absent record (null) apart from a partial one, which
        // throws instead.
        val presentCount = listOf("kind", "iv", "data").count { prefs.contains("${entryKey}_$it") }
        if (presentCount == 0) return null
        check(presentCount == 3) { "POINT_TEXT_RECORD_INCOMPLETE" }
        val kindName = prefs.getString("${entryKey}_kind", null) ?: return null
        val ivText = prefs.getString("${entryKey}_iv", null) ?: return null
        val dataText = prefs.getString("${entryKey}_data", null) ?: return null
        val kind = Kind.entries.firstOrNull { it.name == kindName }
            ?: error("POINT_TEXT_KIND_INVALID")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            secretKey(),
            GCMParameterSpec(GCM_TAG_BITS, Base64.decode(ivText, Base64.NO_WRAP))
        )
        cipher.updateAAD("$entryKey:${kind.name}".toByteArray(StandardCharsets.UTF_8))
        // doFinal verifies the 128-bit tag, so a changed ciphertext, IV, entry key or kind throws
        // instead of returning text.
        val plain = cipher.doFinal(Base64.decode(dataText, Base64.NO_WRAP))
        return try {
            val value = String(plain, StandardCharsets.UTF_8)
            check(value.isNotEmpty() && value.length <= POINT_TEXT_MAX_LENGTH) {
                "POINT_TEXT_RECORD_INVALID"
            }
            Entry(kind, value)
        } finally {
            // The decrypted bytes are zeroed even when the length check throws.
            plain.fill(0)
        }
    }
    internal fun prune(active: Set<String>): Boolean = try {
        val editor = prefs.edit()
        prefs.all.keys.forEach { key ->
            val entry = key.removeSuffix("_kind").removeSuffix("_iv").removeSuffix("_data")
            if ((entry.startsWith("scope_") || entry.startsWith("runtime_point_") ||
                    entry.matches(Regex("profile_[1-3]_point_[0-9]+"))) &&
                    entry !in active
            ) editor.remove(key)
        }
        // Keys outside the three prefixes, or whose entry is in active, are kept; any exception
        // returns false.
        editor.commit()
    } catch (_: Exception) { false }
    fun delete(profile: Int, point: Int): Boolean = prefs.edit()
        .remove("${storageKey(profile, point)}_kind")
        .remove("${storageKey(profile, point)}_iv")
        .remove("${storageKey(profile, point)}_data")
        .commit()

    private companion object {
        const val POINT_TEXT_MAX_LENGTH = 128
        const val GCM_TAG_BITS = 128
    }
}
