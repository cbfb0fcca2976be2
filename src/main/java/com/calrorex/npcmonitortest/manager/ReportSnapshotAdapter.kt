/*
 * Wraps a native publication so its metadata is validated before any read is possible.
 */
package com.calrorex.npcmonitortest.manager

/**
 * Validates the publication's metadata on construction and delegates reads to it.
 */
internal class ReportSnapshotAdapter(private val source: NativeReportPublication) {
    init {
        source.validateMetadata()
    }

    fun tryRead(): ReportSnapshotRead = source.tryRead()
}
