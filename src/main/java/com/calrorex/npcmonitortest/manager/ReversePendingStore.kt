/*
 * Persists one pending reverse pairing as a versioned binary record in a single file. save writes
 * a staging file first and then renames it over the committed one atomically. load reads back the
 * header and seven UTF fields in the order save writes them. Malformed content makes load throw
 * IllegalStateException rather than return null.
 */
package com.calrorex.npcmonitortest.manager

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Atomic file store for the pending reverse pairing.
 */
internal class ReversePendingStore(private val directory: File) {
    fun load(): ReversePending? {
        val file = File(directory, "reverse.bin")
        if (!file.exists()) return null
        // A missing file is the only case that returns null; a size outside 1 to 4096 bytes
        // throws.
        check(file.length() in 1L..4096L)
        return DataInputStream(FileInputStream(file)).use { input ->
            check(input.readUTF() == "ABM_REVERSE_V1")
            val pending = ReversePending(
                input.readUTF(),
                input.readUTF(),
                input.readUTF(),
                input.readUTF(),
                input.readUTF(),
                input.readUTF(),
                input.readUTF()
            )
            // Trailing bytes, a different origin, or a secret that is not exactly 64 lowercase hex
            // characters all throw.
            check(
                input.available() == 0 &&
                    pending.origin == REVERSE_ORIGIN &&
                    Regex("[a-f0-9]{64}").matches(pending.secret)
            )
            pending
        }
    }
    fun save(pending: ReversePending) {
        check(pending.origin == REVERSE_ORIGIN)
        check(directory.isDirectory || directory.mkdirs())
        val destination = File(directory, "reverse.bin")
        val staged = File(directory, "reverse.pending")
        FileOutputStream(staged).use { output ->
            val data = DataOutputStream(output)
            data.writeUTF("ABM_REVERSE_V1")
            // This order must match the constructor argument order used in load.
            for (value in listOf(pending.origin, pending.install, pending.request, pending.secret, pending.complete, pending.session, pending.code)) {
                data.writeUTF(value)
            }
            data.flush()
            output.fd.sync()
        }
        // The staged file is synced before it replaces the committed one.
        Files.move(
            staged.toPath(),
            destination.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING
        )
    }
    /**
     * Removing an absent file succeeds; a failed delete throws.
     */
    fun clear() {
        File(directory, "reverse.bin").let { check(!it.exists() || it.delete()) }
    }
}
