/*
 * Validates an exported profile document and turns it into a ProfileScanImport, and writes scan
 * settings back into documents for export. prepare checks the header, the current profile's
 * points, each numbered profile slot and each template entry, and require throws
 * IllegalArgumentException on the first bad value, so a partly valid file never yields a result.
 * It picks one snapshot to write as the active configuration and collects the slot and template
 * snapshots in insertion order. attach and topLevel are the writing side, adding the scan field to
 * a profile object and the regions and storage version to the root.
 */
package com.calrorex.npcmonitortest

import org.json.JSONArray
import org.json.JSONObject

object ProfileScanTransfer {
    const val FIELD = "scan_configuration"

    fun prepare(root: JSONObject, templateId: Int? = null): ProfileScanImport {
        // Only format npcprofile at version 1 is accepted; a version stored as 1.5 fails inside
        // int rather than being truncated to 1.
        require(root.getString("format") == "npcprofile" && root.int("version") == 1)
        // The storage version is optional, but when present it makes the scan field mandatory in
        // current and in every profile.
        if (root.has("profile_scan_storage_version")) {
            require(root.int("profile_scan_storage_version") == 1)
        }
        val current = root.getJSONObject("current")
        checkPoints(current)
        if (root.has("profile_scan_storage_version")) {
            require(current.has(FIELD))
        }
        // importedTrial is read from the root before the branch, so it is built even when another
        // snapshot is chosen for writing.
        val importedTrial = ProfileScanStorage.fromFile(root, "working")
        // Precedence is an explicit templateId, then the current profile's stored field, then the
        // root's working configuration; templateId -102 gives identity template:-102.
        val writeTrial = if (templateId != null) {
            importedTrial.copy(identity = "template:$templateId")
        } else if (current.has(FIELD)) {
            ProfileScanStorage.decode(current.getJSONObject(FIELD).toString()).let { trial ->
                // A template identity stored in the profile file is written back as the working draft.
                if (trial.identity.startsWith("template:")) trial.copy(
                    identity = "working",
                ) else trial
            }
        } else {
            importedTrial
        }
        val profileTrials = linkedMapOf<Int, ProfileScanSnapshot>()
        val profileValues = root.optJSONArray("profiles")
        // optJSONArray returns null for a value that is not an array, so this rejects a non-array
        // profiles key while still allowing the key to be absent.
        require(!root.has("profiles") || profileValues != null)
        if (profileValues != null) {
            for (position in 0 until profileValues.length()) {
                val item = profileValues.getJSONObject(position)
                val slot = item.int("id")
                // Slot ids must lie in 1..3 and must not match a slot already collected.
                require(slot in 1..3 && slot !in profileTrials)
                checkPoints(item)
                if (root.has("profile_scan_storage_version")) require(item.has(FIELD))
                // Only slots holding points get a scan snapshot.
                val occupied = item.getInt("point_count") > 0
                if (occupied) {
                    profileTrials[slot] = if (item.has(FIELD)) {
                        ProfileScanStorage.decode(
                            item.getJSONObject(FIELD).toString(),
                            ProfileScanStorage.personal(slot),
                        )
                    } else {
                        // Profiles without their own scan configuration take the file's working configuration.
                        importedTrial.copy(identity = ProfileScanStorage.personal(slot))
                    }
                }
            }
        }
        // A write snapshot with a personal identity must name a collected slot; personal:2 fails
        // when slot 2 is missing or has point_count 0.
        require(
            !writeTrial.identity.startsWith("personal:")
                || writeTrial.identity.substringAfter(':').toInt() in profileTrials,
        )

        val templateTrials = linkedMapOf<Int, ProfileScanSnapshot>()
        val templateValues = root.optJSONArray("template_scans")
        require(!root.has("template_scans") || templateValues != null)
        if (templateValues != null) {
            for (position in 0 until templateValues.length()) {
                val item = templateValues.getJSONObject(position)
                val id = item.int("id")
                // Template ids must be one of the three fixed ids also used by
                // ProfileTemplateMenu.Game, each at most once, and unlike profiles every entry
                // must carry the scan field.
                require(id in listOf(-101, -102, -103) && id !in templateTrials)
                templateTrials[id] = ProfileScanStorage.decode(
                    item.getJSONObject(FIELD).toString(),
                    "template:$id",
                )
            }
        }
        // Only the write snapshot goes through validate; slot and template snapshots are returned
        // as decoded.
        return ProfileScanImport(
            ProfileScanStorage.validate(writeTrial),
            profileTrials,
            templateTrials,
        )
    }

    fun attach(profile: JSONObject, s: ProfileScanSnapshot): JSONObject =
        profile.put(FIELD, JSONObject(ProfileScanStorage.encode(s)))

    /**
     * Writes the storage version that prepare later checks, plus both regions tagged with
     * coordinate_space_version 4; the enabled flag sits on inner_scan and advanced under
     * scan_speed.
     */
    fun topLevel(root: JSONObject, s: ProfileScanSnapshot) {
        fun region(name: String, region: ScanRegion, fields: (JSONObject) -> JSONObject) {
            root.put(name, fields(JSONObject().put("left", region.left).put("top", region.top)
                .put("right", region.right).put("bottom", region.bottom)
                .put("coordinate_space_version", 4)))
        }
        root.put("profile_scan_storage_version", 1)
        region("scan", s.outer) { it }
        region("inner_scan", s.inner) { it.put("enabled", s.enabled) }
        root.put("scan_speed", JSONObject().put("advanced", s.advanced))
    }

    /**
     * The value must be a finite Number that survives getInt unchanged, so 2.5, the string "3" and
     * values outside Int range all fail.
     */
    private fun JSONObject.int(name: String): Int {
        val number = get(name)
        require(number is Number && number.toDouble().isFinite() && number.toDouble() == getInt(name).toDouble())
        return getInt(name)
    }

    /**
     * Checks one profile's point list.
     */
    private fun checkPoints(profile: JSONObject) {
        val count = profile.int("point_count")
        require(count in 0..25)
        val keyPoint = profile.int("key_point")
        require(keyPoint in 1..25)
        val points = profile.getJSONArray("points")
        require(points.length() == count)
        val ids = mutableSetOf<Int>()
        for (position in 0 until points.length()) {
            val point = points.getJSONObject(position)
            val id = point.int("point")
            // Point numbers must be a permutation of 1..count; with count 3, the order 2,3,1
            // passes but 1,1,3 fails.
            require(id in 1..count && ids.add(id))
            for (field in listOf("center_x", "center_y", "screen_width", "screen_height", "cx", "cy")) {
                val value = point.get(field)
                require(value is Number && value.toDouble().isFinite())
            }
            require(point.getDouble("screen_width") > 0 && point.getDouble("screen_height") > 0)
            require(point.getDouble("cx") in 0.0..1.0 && point.getDouble("cy") in 0.0..1.0)
            val delay = point.get("delay_ms")
            // delay_ms must be a whole number from 0 to 60000.
            require(delay is Number && delay.toDouble() == point.getLong("delay_ms").toDouble()
                && point.getLong("delay_ms") in 0..60_000)
        }
    }
}
