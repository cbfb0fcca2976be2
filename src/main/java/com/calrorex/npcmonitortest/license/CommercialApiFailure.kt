/*
 * Exception carrying an API error code, numeric status and optional retry-after seconds.
 */
package com.calrorex.npcmonitortest.license

internal class CommercialApiFailure(
    val code: String,
    val status: Int,
    val retryAfterSeconds: Long? = null
) : Exception()
