/*
 * Stores nullable strings by key in private SharedPreferences.
 */
package com.calrorex.npcmonitortest.license

import android.content.Context
import android.content.SharedPreferences

internal class AndroidCommercialPendingStore(context: Context) : CommercialPendingStore {
    private val prefs = context.applicationContext.getSharedPreferences(
        "autoboss_commercial_pending_v1",
        Context.MODE_PRIVATE,
    )

    override fun read(key: String): String? = prefs.getString(key, null)

    override fun write(key: String, value: String?): Boolean {
        val editor = prefs.edit()
        // A null value removes the key, so a later read returns null.
        if (value == null) editor.remove(key) else editor.putString(key, value)
        // commit writes synchronously and returns whether the write succeeded.
        return editor.commit()
    }
}
