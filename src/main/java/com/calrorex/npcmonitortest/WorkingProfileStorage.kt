/*
 * Manages the editable working profile held in SharedPreferences: it recognizes the profile's
 * keys, resets it, marks a new scan, and copies it into one of three saved_profile slots or takes
 * it from an imported JSON root. The valid check guards saving, because personalSnapshot requires
 * it. The scan-ready flag, the working identity, the point count, the key point and each point's
 * cx, cy and delay must therefore all pass first. Every stage method only writes to the editor it
 * is given, and the caller commits.
 */
package com.calrorex.npcmonitortest

import android.content.SharedPreferences
import org.json.JSONObject

object WorkingProfileStorage {
    /**
     * Set only by stageNewScan and only when at least one point was scanned; valid rejects the
     * profile unless it is true.
     */
    const val SCAN_READY = "working_profile_scan_ready_v1"

    fun seed() = ProfileScanSnapshot(
        "working",
        ScanRegion(0.15f, 0.20f, 0.85f, 0.80f),
        ScanRegion(0.40f, 0.40f, 0.60f, 0.60f),
        false,
        false
    )

    fun owns(key: String): Boolean =
        key.startsWith("manual_point") ||
            key in setOf(
                "manual_point_count",
                "key_point",
                SCAN_READY,
                ProfileScanStorage.CURRENT,
                "point_text_secure_ref_0",
                "point_text_secure_ref_0_mask"
            )

    /**
     * Keeps only owned entries, so comparing two signatures ignores every unrelated preference.
     */
    fun signature(values: Map<String, Any?>): Map<String, Any?> =
        values.filterKeys(::owns).toMap()

    fun stageEmpty(values: Map<String, Any?>, editor: SharedPreferences.Editor) {
        // Only numbered point keys such as manual_point3_cx match; manual_point_count has no digit
        // after the prefix and is rewritten to 0 below.
        values.keys.filter { Regex("^manual_point[0-9]+_.*").matches(it) }.forEach(editor::remove)
        editor.putInt("manual_point_count", 0)
            .remove("key_point")
            .putBoolean("points_visible", false)
            .putInt("active_builtin_template_id_v1", 0)
            .putBoolean(SCAN_READY, false)
        ProfileScanPreferences.working(editor, seed())
    }

    fun stageNewScan(editor: SharedPreferences.Editor, count: Int) {
        // The upper bound matches valid; a count of 0 resets the scan but leaves the ready flag
        // false.
        require(count in 0..25)
        ProfileScanPreferences.working(editor, seed())
        editor.putBoolean(SCAN_READY, count > 0)
    }

    // Builds the saved_profile_<id> entries from the valid working points and the scan draft.
    fun personalSnapshot(
        values: Map<String, Any?>,
        id: Int,
        draft: ProfileScanSnapshot
    ): Map<String, Any?> {
        // Throws IllegalArgumentException for ids outside 1..3 or for any profile valid refuses.
        require(id in 1..3 && valid(values))
        ProfileScanStorage.validate(draft)
        // valid has already proved this is an Int in 1..25.
        val count = values["manual_point_count"] as Int
        val prefix = "saved_profile_$id"
        val snapshot = linkedMapOf<String, Any?>(
            "${prefix}_saved" to true,
            "${prefix}_point_count" to count,
            "${prefix}_key_point" to (values["key_point"] as Int),
            ProfileScanStorage.slot(id) to ProfileScanStorage.encode(
                draft.copy(identity = ProfileScanStorage.personal(id))
            )
        )
        // Example: with id 1 and count 2, manual_point2_cx becomes saved_profile_1_point2_cx;
        // absent fields are skipped, but text_enabled always gets a Boolean, false unless stored
        // as true.
        for (point in 1..count) {
            listOf("center_x", "center_y", "screen_width", "screen_height", "cx", "cy", "delay_ms")
                .forEach { field -> values["manual_point${point}_$field"]?.let { snapshot["${prefix}_point${point}_$field"] = it } }
            snapshot["${prefix}_point${point}_text_enabled"] =
                values["manual_point${point}_text_enabled"] == true
        }
        return snapshot
    }

    fun stagePersonalSave(
        editor: SharedPreferences.Editor,
        values: Map<String, Any?>,
        id: Int,
        draft: ProfileScanSnapshot
    ) {
        val snapshot = personalSnapshot(values, id, draft)
        // Old slot entries are removed first, so points beyond the new count do not survive.
        values.keys.filter { it.startsWith("saved_profile_${id}_") }.forEach(editor::remove)
        // Only String, Int, Float, Long and Boolean can be stored; any other type throws
        // IllegalStateException.
        snapshot.forEach { (key, value) ->
            when (value) {
                is String -> editor.putString(key, value)
                is Int -> editor.putInt(key, value)
                is Float -> editor.putFloat(key, value)
                is Long -> editor.putLong(key, value)
                is Boolean -> editor.putBoolean(key, value)
                else -> error("Invalid working snapshot type")
            }
        }
        // The working scan keeps the draft, but its identity goes back to "working", which valid
        // requires.
        ProfileScanPreferences.working(editor, draft.copy(identity = "working"))
    }

    // Returns a copy of root whose current profile is the selected personal profile,
    // or a plain copy when nothing is selected.
    fun importedWorking(root: JSONObject, id: Int? = null): JSONObject {
        // Runs before the null check, so every root passes through prepare; its profiles supply
        // the draft below.
        val import = ProfileScanTransfer.prepare(root)
        // Parsing the string gives a deep copy, so edits to the result never touch root.
        if (id == null) return JSONObject(root.toString())
        require(id in 1..3)
        // single throws unless exactly one profile has this id and a positive point_count.
        val personal = root.getJSONArray("profiles").let { profiles ->
            (0 until profiles.length()).map(profiles::getJSONObject)
        }.single { it.getInt("id") == id && it.getInt("point_count") > 0 }
        val result = JSONObject(root.toString())
        val current = JSONObject(personal.toString())
        // Throws if prepare produced no scan for this id.
        val draft = requireNotNull(import.profiles[id]).copy(identity = "working")
        ProfileScanTransfer.attach(current, draft)
        result.put("current", current)
        ProfileScanTransfer.topLevel(result, draft)
        // prepare runs again on the finished result; its return value is discarded.
        ProfileScanTransfer.prepare(result)
        return result
    }

    /**
     * Failed requires and casts become false through runCatching, and the early returns also give
     * false.
     */
    fun valid(values: Map<String, Any?>): Boolean = runCatching {
        require(values[SCAN_READY] == true)
        require(ProfileScanStorage.current(values).identity == "working")
        val count = values["manual_point_count"] as? Int ?: return false
        val key = values["key_point"] as? Int ?: return false
        // Example: with count 3, key may be 1 to 3; key 4 fails.
        require(count in 1..25 && key in 1..count)
        for (i in 1..count) {
            listOf("cx", "cy").forEach { field ->
                val value = (values["manual_point${i}_$field"] as? Number)?.toFloat() ?: return false
                require(value.isFinite() && value in 0f..1f)
            }
            // The delay must be stored as a Long; an Int fails the cast and returns false.
            val delay = values["manual_point${i}_delay_ms"] as? Long ?: return false
            require(delay >= 0L)
        }
        true
    }.getOrDefault(false)
}
