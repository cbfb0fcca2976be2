/*
 * Names the reverse-pairing storage directory and the only origin ReversePendingStore accepts.
 */
package com.calrorex.npcmonitortest.manager

internal const val REVERSE_STORE_DIRECTORY = "manager_link_staging_v1"
internal const val REVERSE_ORIGIN = "https://manager.example"
