/*
 * Persists an installation id and a manager link record in a directory. Each file ends in a
 * SHA-256 checksum of its payload and is replaced by a durable atomic rename. An origin bound
 * through boundTo is recorded once in origin.id and checked on every load and save. load creates
 * install.id and a default record on first use, then decodes link.bin in the field order that save
 * writes. save rejects records whose installation id differs from install.id.
 */
package com.calrorex.npcmonitortest.manager

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.UUID

class FileManagerLinkStore(
    private val directory: () -> File,
    private val fault: (String) -> Unit = {}
) {
    fun pathKey(): String = directory().absolutePath
    private var boundOrigin: String? = null

    // Files carry a trailing SHA-256 of their payload.
    private fun read(file: File): ByteArray {
        // The bounds reject an empty body and oversized files. For example, a 40-byte file yields
        // an 8-byte body plus 32 hash bytes, and a file under 33 bytes fails the require.
        require(file.length() in 33L..16_384L)
        val payload = file.readBytes()
        val body = payload.copyOfRange(0, payload.size - 32)
        require(MessageDigest.isEqual(hash(body), payload.copyOfRange(payload.size - 32, payload.size)))
        return body
    }
    // Writes the payload and its hash to a .pending sibling, syncs it, then atomically renames it
    // over the target, so a reader sees either the whole old file or the whole new file. Forcing
    // the parent directory makes the rename itself durable. The finally block removes the pending
    // file if any step throws. The fault callback runs at the named points.
    private fun atomic(file: File, payload: ByteArray) {
        val pending = File(file.parentFile, "${file.name}.pending")
        try {
            FileOutputStream(pending).use {
                it.write(payload); it.write(hash(payload)); fault("before_sync"); it.fd.sync()
            }
            fault("before_rename")
            Files.move(
                pending.toPath(), file.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING
            )
            FileChannel.open(file.parentFile!!.toPath(), StandardOpenOption.READ).use { it.force(true) }
            fault("after_rename")
        } finally { pending.delete() }
    }

    fun boundTo(value: String): FileManagerLinkStore {
        // A store keeps one origin for its lifetime. Binding the same value again is allowed, and
        // a different value throws IllegalStateException.
        check(boundOrigin == null || boundOrigin == value); boundOrigin = value; return this
    }
    private fun verifyOrigin() {
        // An unbound store skips every origin check.
        val origin = boundOrigin ?: return
        require(origin == "https://license-manager.example" || origin == "http://127.0.0.1:18763")
        val folder = directory(); check(folder.isDirectory || folder.mkdirs())
        val file = File(folder, "origin.id")
        // origin.id is only created in a directory that has no install or link data, so existing
        // metadata is never adopted under an origin that was not recorded.
        if (!file.exists()) {
            check(!File(folder, "install.id").exists() && !File(folder, "link.bin").exists()) {
                "ORIGIN_UNVERIFIED_RELINK_REQUIRED"
            }
            atomic(file, origin.toByteArray())
        }
        check(String(read(file)) == origin) { "ORIGIN_MISMATCH" }
    }

    fun load(): ManagerLinkRecord {
        verifyOrigin()
        val folder = directory(); check(folder.isDirectory || folder.mkdirs())
        val installFile = File(folder, "install.id"); val linkFile = File(folder, "link.bin")
        if (!installFile.exists() && !linkFile.exists()) {
            val id = UUID.randomUUID().toString()
            // install.id must be written before save runs, because save checks the record against
            // it.
            atomic(installFile, id.toByteArray())
            save(ManagerLinkRecord(id))
        }
        check(installFile.isFile && linkFile.isFile) { "Manager metadata incomplete" }
        // Parsing the id as a UUID rejects an id that is not a UUID.
        val id = String(read(installFile)); UUID.fromString(id)
        val record = DataInputStream(ByteArrayInputStream(read(linkFile))).use {
            // Fields are read in the same order that save writes them, and an empty string marks
            // an absent optional value. The constructor's argument order below differs from this
            // order.
            require(it.readUTF() == "ABM_MANAGER_LINK_V2")
            val installationId = it.readUTF()
            val mode = LinkMode.valueOf(it.readUTF())
            val linkId = it.readUTF().ifEmpty { null }
            val token = it.readUTF().takeIf { value -> value.isNotEmpty() }?.let(::ManagerSecret)
            val reservedThrough = it.readLong()
            val claim = if (it.readBoolean()) PendingManagerClaim(
                it.readUTF(), ManagerSecret(it.readUTF()), it.readUTF(), it.readUTF(), it.readLong()
            ) else null
            val claimAttemptId = it.readUTF().ifEmpty { null }
            // Any bytes left after the last field make the record invalid.
            require(it.available() == 0)
            ManagerLinkRecord(installationId, mode, linkId, token, claim, reservedThrough, claimAttemptId)
        }
        record.validate(); require(record.installationId == id)
        return record
    }

    fun save(record: ManagerLinkRecord) {
        verifyOrigin(); record.validate(); val folder = directory(); check(folder.isDirectory)
        // Ties every saved record to this installation. Unlike load, save never creates the folder
        // or install.id.
        require(String(read(File(folder, "install.id"))) == record.installationId)
        val bytes = ByteArrayOutputStream().also { bytes -> DataOutputStream(bytes).use {
            it.writeUTF("ABM_MANAGER_LINK_V2"); it.writeUTF(record.installationId)
            it.writeUTF(record.mode.name); it.writeUTF(record.linkId ?: "")
            it.writeUTF(record.token?.value ?: ""); it.writeLong(record.reservedThrough)
            it.writeBoolean(record.claim != null)
            record.claim?.let { claim ->
                it.writeUTF(claim.id); it.writeUTF(claim.secret.value)
                it.writeUTF(claim.completeRequestId); it.writeUTF(claim.processNonce); it.writeLong(claim.deadlineElapsedMs)
            }
            it.writeUTF(record.claimAttemptId ?: "")
        } }.toByteArray()
        atomic(File(folder, "link.bin"), bytes)
    }

    private fun hash(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    companion object {
        // Lock object shared by all store instances.
        internal val ioGuard = Any()
    }
}
