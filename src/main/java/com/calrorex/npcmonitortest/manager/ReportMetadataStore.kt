/*
 * Contract for loading and saving ReportMetadata; @Throws declares IOException and
 * NoSuchAlgorithmException on both calls so Java callers see them.
 */
package com.calrorex.npcmonitortest.manager

import java.io.IOException
import java.security.NoSuchAlgorithmException

interface ReportMetadataStore {
    @Throws(IOException::class, NoSuchAlgorithmException::class) fun load(): ReportMetadata?
    @Throws(IOException::class, NoSuchAlgorithmException::class) fun save(value: ReportMetadata)
}
