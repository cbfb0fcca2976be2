/*
 * Keeps a bounded on-disk debug record: JSON lines rotating across four log files, plus twelve
 * image slots that each hold four JPEG kinds and a metadata file. Export zips only the recognized
 * files. Every public method locks one object shared by all instances, so writes and export never
 * interleave. The log slot index lives only in memory and starts at 0.
 */
package com.calrorex.npcmonitortest

import java.io.File
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class ObservationStore(
    private val root: File,
    private val logLimit: Int = 524288,
    private val eventLimit: Int = 131072,
    private val imageLimit: Int = 262144
) {
    private var slot = 0

    /**
     * Keeping eventLimit no larger than logLimit means any accepted event fits in a freshly
     * cleared log file.
     */
    init { require(logLimit > 0 && eventLimit > 0 && eventLimit <= logLimit && imageLimit > 0); root.mkdirs() }

    private fun managed() = (root.listFiles() ?: emptyArray()).filter {
        it.isFile && listOf(
            Regex("events[0-3]\\.jsonl"),
            Regex("slot([0-9]|1[01])_(full|outer|inner|boxes)\\.jpg"),
            Regex("slot([0-9]|1[01])_meta\\.json")
        ).any { pattern -> pattern.matches(it.name) }
    }

    fun event(text: String): Boolean = synchronized(lock) {
        val bytes = (text + "\n").toByteArray(Charsets.UTF_8)
        if (bytes.size > eventLimit) return false
        var file = File(root, "events$slot.jsonl")
        // Rotate through four log files, clearing the next one when the current is full.
        if (file.length() + bytes.size > logLimit) { slot = (slot + 1) % 4; file = File(root, "events$slot.jsonl"); file.delete() }
        file.appendBytes(bytes)
        true
    }

    fun beginImageGroup(slot: Int, metadata: String) = synchronized(lock) {
        require(slot in 0..11 && metadata.toByteArray(Charsets.UTF_8).size <= 2048)
        // Clearing the slot's images before writing metadata keeps old images from showing up
        // under new metadata.
        listOf("full", "outer", "inner", "boxes").forEach { File(root, "slot${slot}_$it.jpg").delete() }
        File(root, "slot${slot}_meta.json").writeText(metadata, Charsets.UTF_8)
    }

    fun image(slot: Int, kind: String, bytes: ByteArray): Boolean = synchronized(lock) {
        require(slot in 0..11 && kind in listOf("full", "outer", "inner", "boxes"))
        if (bytes.size > imageLimit) return false
        val final = File(root, "slot${slot}_$kind.jpg")
        val temp = File(root, "image.tmp")
        try {
            // Writing to a temp file and then renaming keeps partial images off the final name; a
            // failed rename throws, and finally removes the temp.
            temp.writeBytes(bytes)
            check(temp.renameTo(final))
        } finally { temp.delete() }
        true
    }

    fun export(output: OutputStream) = synchronized(lock) {
        ZipOutputStream(output).use { zip ->
            zip.putNextEntry(ZipEntry("README.txt"))
            zip.write("DEBUG OBSERVATION: static logs/images; no confirmed ground truth. Files may rotate. No license secrets are collected.\n".toByteArray(Charsets.UTF_8))
            zip.closeEntry()
            // Only names matched by managed are exported, which leaves out the temp file; closing
            // the zip also closes output.
            managed().sortedBy { it.name }.forEach { file ->
                zip.putNextEntry(ZipEntry(file.name))
                file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
    }

    companion object { private val lock = Any() }
}
