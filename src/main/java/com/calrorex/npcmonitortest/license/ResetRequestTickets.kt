/*
 * Issues one persistent random UUID ticket per license key and reuses it until the reset is
 * completed. Tickets are stored through a ResetTicketStorage under a SHA-256 index of the
 * normalized key. currentOrCreate reads or creates the ticket and complete erases it, and both are
 * synchronized so that a read-then-write cannot interleave within one instance.
 */
package com.calrorex.npcmonitortest.license

import android.content.Context
import java.security.MessageDigest
import java.util.UUID

class ResetRequestTickets(
    private val storage: ResetTicketStorage
) {
    companion object {
        fun android(context: Context): ResetRequestTickets {
            val preferences = context.applicationContext
                .getSharedPreferences("npc_reset_request_ids", Context.MODE_PRIVATE)
            return ResetRequestTickets(
                object : ResetTicketStorage {
                    override fun read(key: String): String? = preferences.getString(key, null)

                    override fun write(key: String, value: String?): Boolean {
                        val editor = preferences.edit()
                        if (value == null) editor.remove(key) else editor.putString(key, value)
                        // commit writes synchronously and returns whether the write succeeded, so
                        // a failed write reaches callers as false.
                        return editor.commit()
                    }
                }
            )
        }
    }

    @Synchronized
    fun currentOrCreate(licenseKey: String): String? {
        val index = index(licenseKey)
        storage.read(index)?.let { existing ->
            // A stored value that is not a valid UUID yields no ticket.
            return if (runCatching { UUID.fromString(existing) }.isSuccess) existing else null
        }
        val created = UUID.randomUUID().toString()
        // Callers only get a ticket that storage reported as saved, so a later call returns the
        // same value.
        if (!storage.write(index, created)) return null
        return created
    }

    @Synchronized
    fun complete(licenseKey: String): Boolean = storage.write(index(licenseKey), null)

    /**
     * The 32-byte digest becomes a 64-character lowercase hex string, and keys that normalize to
     * the same value share one ticket.
     */
    private fun index(licenseKey: String): String = MessageDigest.getInstance("SHA-256")
        .digest(RecoveryCodePolicy.normalize(licenseKey).toByteArray())
        .joinToString(separator = "") { "%02x".format(it) }
}
