/*
 * Posts a map body to a path with an optional bearer token and returns the raw wire reply. The
 * listed exceptions are declared for Java callers.
 */
package com.calrorex.npcmonitortest.license

import java.io.IOException
import java.security.NoSuchAlgorithmException
import org.json.JSONException

fun interface CommercialTransport {
    @Throws(
        CommercialApiFailure::class,
        CommercialNetworkFailure::class,
        IOException::class,
        NoSuchAlgorithmException::class,
        JSONException::class,
    )
    /**
     * By default the policy is dropped and the call goes straight to post.
     */
    fun postWithPolicy(path: String, body: Map<String, Any?>, bearer: String?, policy: String?): CommercialWireReply =
        post(path, body, bearer)

    @Throws(
        CommercialApiFailure::class,
        CommercialNetworkFailure::class,
        IOException::class,
        NoSuchAlgorithmException::class,
        JSONException::class,
    )
    fun post(path: String, body: Map<String, Any?>, bearer: String?): CommercialWireReply
}
