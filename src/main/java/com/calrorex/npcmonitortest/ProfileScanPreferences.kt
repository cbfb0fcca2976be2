/*
 * Writes profile scan snapshots into SharedPreferences. working stages the working snapshot with
 * its flat legacy projection on an editor the caller commits; ensureLegacy runs the one-time
 * migration of the flat legacy scan keys (or of the default scan when none were ever stored) and
 * commits it, or only verifies stored data once it has been migrated.
 */
package com.calrorex.npcmonitortest

import android.content.SharedPreferences

object ProfileScanPreferences {
    fun working(editor: SharedPreferences.Editor, snapshot: ProfileScanSnapshot) {
        ProfileScanStorage.projection(snapshot).forEach { (key, value) -> put(editor, key, value) }
    }

    fun ensureLegacy(prefs: SharedPreferences) {
        val values = prefs.all
        val stored = listOf("npc_scan_left_ratio", "npc_scan_top_ratio", "npc_scan_right_ratio",
            "npc_scan_bottom_ratio").any(values::containsKey)
        val canonical = if (values.containsKey(ProfileScanStorage.VERSION) || !stored) {
            WorkingProfileStorage.seed()
        } else ProfileScanStorage.legacy(values)
        val entries = ProfileScanStorage.migration(values, canonical)
        if (entries.isEmpty()) return
        val editor = prefs.edit()
        entries.forEach { (key, value) -> put(editor, key, value) }
        check(editor.commit()) { "Scan migration not written" }
    }

    internal fun put(editor: SharedPreferences.Editor, key: String, value: Any?) {
        when (value) {
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Float -> editor.putFloat(key, value)
            is Long -> editor.putLong(key, value)
            is Boolean -> editor.putBoolean(key, value)
            else -> error("Invalid scan preference type")
        }
    }
}
