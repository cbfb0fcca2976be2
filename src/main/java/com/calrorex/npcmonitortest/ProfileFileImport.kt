/*
 * Stages profile documents (the .npcprofile format ProfileScanTransfer.prepare checks) into the
 * settings. An imported file goes through WorkingProfileStorage.importedWorking and prepare before
 * anything is written: its current profile becomes the working profile, its occupied profiles
 * replace those slots and its template scans replace the stored ones. A built-in template loads
 * into the working profile as the active template, or is copied into a free slot 1..3, and a saved
 * slot loads back into the working profile. Every stage
 * method only writes to the editor it is given, and the caller commits; apply does both for a file.
 */
package com.calrorex.npcmonitortest

import android.content.SharedPreferences
import org.json.JSONObject

object ProfileFileImport {
    const val ACTION = "com.example.npcmonitortest.PROFILE_FILE_IMPORT"
    const val EXTRA_JSON = "profile_json"

    /** False when the file is refused; nothing is written then. */
    fun apply(prefs: SharedPreferences, json: String, id: Int? = null): Boolean = runCatching {
        val editor = prefs.edit()
        stageImport(prefs.all, editor, JSONObject(json), id)
        editor.commit()
    }.getOrDefault(false)

    /** id picks one of the file's profiles as the working profile instead of its current one. */
    fun stageImport(values: Map<String, Any?>, editor: SharedPreferences.Editor, root: JSONObject, id: Int? = null) {
        val working = WorkingProfileStorage.importedWorking(root, id)
        val import = ProfileScanTransfer.prepare(working)
        stageWorking(values, editor, working.getJSONObject("current"), import.writeTrial.copy(identity = "working"), 0)
        working.optJSONArray("profiles")?.let { profiles ->
            for (position in 0 until profiles.length()) {
                val profile = profiles.getJSONObject(position)
                import.profiles[profile.getInt("id")]?.let { stageSlot(values, editor, profile, profile.getInt("id"), it) }
            }
        }
        import.templates.forEach { (templateId, scan) ->
            editor.putString(ProfileScanStorage.templateSlot(templateId), ProfileScanStorage.encode(scan))
        }
    }

    /** A template scan the user already adjusted (its stored slot) wins over the file's scan. */
    fun stageTemplate(values: Map<String, Any?>, editor: SharedPreferences.Editor, json: String, game: ProfileTemplateMenu.Game) {
        val root = JSONObject(json)
        val scan = templateScan(values, root, game)
        stageWorking(values, editor, root.getJSONObject("current"), scan, game.templateId)
        val slot = ProfileScanStorage.templateSlot(game.templateId)
        if (!values.containsKey(slot)) editor.putString(slot, ProfileScanStorage.encode(scan))
    }

    fun stageTemplateCopy(
        values: Map<String, Any?>,
        editor: SharedPreferences.Editor,
        json: String,
        game: ProfileTemplateMenu.Game,
        slot: Int,
    ) {
        require(ProfileTemplateMenu.canCopyTo(slot) { occupied(values, it) })
        val root = JSONObject(json)
        stageSlot(values, editor, root.getJSONObject("current"), slot, templateScan(values, root, game))
    }

    /** The slot's points, key point and scan become the working profile's. */
    fun stageSlotLoad(values: Map<String, Any?>, editor: SharedPreferences.Editor, id: Int) {
        val scan = ProfileScanStorage.saved(values, id).copy(identity = "working")
        val prefix = "saved_profile_${id}_"
        val count = values["${prefix}point_count"] as Int
        WorkingProfileStorage.stageEmpty(values, editor)
        values.filterKeys { Regex("^${prefix}point[0-9]+_.*").matches(it) }
            .forEach { (key, value) -> ProfileScanPreferences.put(editor, "manual_" + key.removePrefix(prefix), value) }
        editor.putInt("manual_point_count", count)
            .putInt("key_point", values["${prefix}key_point"] as Int)
            .putBoolean(WorkingProfileStorage.SCAN_READY, count > 0)
        ProfileScanPreferences.working(editor, scan)
    }

    fun occupied(values: Map<String, Any?>, slot: Int): Boolean = values["saved_profile_${slot}_saved"] == true

    private fun templateScan(values: Map<String, Any?>, root: JSONObject, game: ProfileTemplateMenu.Game) =
        ProfileScanStorage.template(values, game.templateId, ProfileScanTransfer.prepare(root, game.templateId).writeTrial)

    private fun stageWorking(
        values: Map<String, Any?>,
        editor: SharedPreferences.Editor,
        profile: JSONObject,
        scan: ProfileScanSnapshot,
        templateId: Int,
    ) {
        WorkingProfileStorage.stageEmpty(values, editor)
        val count = profile.getInt("point_count")
        editor.putInt("manual_point_count", count)
            .putInt("key_point", profile.getInt("key_point"))
            .putInt("active_builtin_template_id_v1", templateId)
            .putBoolean(WorkingProfileStorage.SCAN_READY, count > 0)
        stagePoints(editor, "manual_point", profile)
        ProfileScanPreferences.working(editor, scan)
    }

    private fun stageSlot(
        values: Map<String, Any?>,
        editor: SharedPreferences.Editor,
        profile: JSONObject,
        id: Int,
        scan: ProfileScanSnapshot,
    ) {
        val prefix = "saved_profile_$id"
        values.keys.filter { it.startsWith("${prefix}_") }.forEach(editor::remove)
        editor.putBoolean("${prefix}_saved", true)
            .putInt("${prefix}_point_count", profile.getInt("point_count"))
            .putInt("${prefix}_key_point", profile.getInt("key_point"))
            .putString(ProfileScanStorage.slot(id), ProfileScanStorage.encode(scan.copy(identity = ProfileScanStorage.personal(id))))
        stagePoints(editor, "${prefix}_point", profile)
    }

    // Positions as Float and the delay as Long, the types the export and WorkingProfileStorage.valid read.
    private fun stagePoints(editor: SharedPreferences.Editor, prefix: String, profile: JSONObject) {
        val points = profile.getJSONArray("points")
        for (position in 0 until points.length()) {
            val point = points.getJSONObject(position)
            val key = "$prefix${point.getInt("point")}"
            listOf("center_x", "center_y", "screen_width", "screen_height", "cx", "cy").forEach {
                editor.putFloat("${key}_$it", point.getDouble(it).toFloat())
            }
            editor.putLong("${key}_delay_ms", point.getLong("delay_ms"))
        }
    }
}
