package com.calrorex.npcmonitortest.license

// Strict retry adapter: one to three ASCII digits only, accepted deltas 0..900.
fun commercialRetryAfter(raw: String?): Long? =
    raw?.takeIf { it.matches(Regex("[0-9]{1,3}")) }?.toLongOrNull()?.takeIf { it in 0L..900L }
