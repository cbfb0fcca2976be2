/*
 * Wraps another CommercialTransport and passes every call through, except that activate and
 * reconcile replies get their JSON receipt turned into a plain map; post always goes through
 * postWithPolicy with a null policy.
 */
package com.calrorex.npcmonitortest.license

import org.json.JSONObject

internal class ExpiredOnlyReceiptTransport(
    private val delegate: CommercialTransport,
) : CommercialTransport {
    override fun post(
        path: String,
        body: Map<String, Any?>,
        bearer: String?,
    ): CommercialWireReply = postWithPolicy(path, body, bearer, null)

    override fun postWithPolicy(
        path: String,
        body: Map<String, Any?>,
        bearer: String?,
        policy: String?,
    ): CommercialWireReply {
        val reply = delegate.postWithPolicy(path, body, bearer, policy)
        // Replies from every other path are returned exactly as the delegate gave them.
        if (path !in setOf("/commercial/v1/activate", "/commercial/v1/activation/reconcile")) return reply
        // A missing receipt, or one that is not a JSONObject, also leaves the reply untouched.
        val receipt = reply.body["receipt"] as? JSONObject ?: return reply
        // Convert the JSON receipt into a plain map, mapping JSONObject.NULL to null
        return CommercialWireReply(
            reply.status,
            reply.body + ("receipt" to buildMap {
                // Map plus replaces only the receipt entry, and status and retryAfterSeconds are
                // carried over.
                receipt.keys().forEach { key -> put(key, receipt.get(key).takeUnless { it === JSONObject.NULL }) }
            }),
            reply.retryAfterSeconds,
        )
    }
}
