/*
 * Stores one report session ID and its generation in a small checksummed text file and reads it
 * back with strict checks. save writes a header, the ID, the generation and a SHA-256 hex checksum
 * to a pending sibling file, syncs it, atomically renames it over the target and then forces the
 * directory. load returns null when no file exists and throws when the size, layout, checksum,
 * UUID or generation is wrong.
 */
package com.calrorex.npcmonitortest.manager

import java.io.File
import java.io.FileOutputStream
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.UUID

/**
 * Atomically stores the opaque manager report/session ID by managed installation generation.
 */
class FileReportMetadataStore(private val directory: () -> File) : ReportMetadataStore {
    /**
     * Re-evaluated on every access, so each load and save resolves the directory lambda again.
     */
    private val file: File get() = File(directory(), "manager_report_identity_v1")

    override fun load(): ReportMetadata? {
        val candidate = file
        if (!candidate.isFile) return null
        require(candidate.length() <= 512L)
        val lines = candidate.readText(Charsets.UTF_8).split('\n')
        // The final newline makes split return an empty fifth element, after the header, ID,
        // generation and checksum lines.
        require(lines.size == 5 && lines[0] == "ABM_REPORT_ID_V1" && lines[4].isEmpty())
        // Hashes the first three lines with their newlines, which is the same body that save
        // checksums.
        require(checksum(lines.take(3).joinToString("\n") + "\n") == lines[3])
        UUID.fromString(lines[1])
        val generation = lines[2].toLong()
        require(generation > 0)
        return ReportMetadata(lines[1], generation)
    }

    override fun save(value: ReportMetadata) {
        check(value.generation == ReportMetadataEpoch.current()) { "Stale report identity" }
        UUID.fromString(value.reportSessionId)
        require(value.generation > 0)
        val target = file
        if (!target.parentFile!!.isDirectory) check(target.parentFile!!.mkdirs())
        val body = "ABM_REPORT_ID_V1\n${value.reportSessionId}\n${value.generation}\n"
        val temporary = File(target.parentFile, "${target.name}.pending")
        try {
            FileOutputStream(temporary).use { stream ->
                stream.write((body + checksum(body) + "\n").toByteArray(Charsets.UTF_8))
                // Synced before the rename so the file's bytes are on disk before the target name
                // points at them.
                stream.fd.sync()
            }
            Files.move(
                temporary.toPath(), target.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING
            )
            // Forcing the parent directory makes the rename itself durable.
            FileChannel.open(target.parentFile!!.toPath(), StandardOpenOption.READ).use { it.force(true) }
        } finally {
            temporary.delete()
        }
    }

    private fun checksum(value: String) =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
