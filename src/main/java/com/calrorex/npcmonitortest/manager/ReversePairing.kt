/*
 * Names the reverse-pairing storage directory and the only origin ReversePendingStore accepts: the
 * build's manager origin, the same one the link store is bound to and ManagerHttp calls.
 */
package com.calrorex.npcmonitortest.manager

import com.calrorex.npcmonitortest.BuildConfig

internal const val REVERSE_STORE_DIRECTORY = "manager_link_staging_v1"
internal const val REVERSE_ORIGIN = BuildConfig.MANAGER_LOCAL_ORIGIN
