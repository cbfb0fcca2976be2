/*
 * Keeps screen-scan region settings as strict, versioned JSON snapshots inside a flat key-value
 * map. Every snapshot is passed through validate when it is built, encoded or decoded. projection
 * writes the working snapshot together with matching flat legacy keys, and current later requires
 * those keys to be unchanged. migration either only checks already-migrated data or builds the
 * full set of new entries from legacy keys. legacy and fromFile build snapshots from flat keys or
 * from a file's JSON root, and bad input always throws through require or error.
 */
package com.calrorex.npcmonitortest

import org.json.JSONObject

internal object ProfileScanStorage {
    const val VERSION = "profile_scan_storage_version"
    const val CURRENT = "profile_scan_current_v1"
    const val SEED = "profile_scan_legacy_seed_v1"
    const val BACKUP = "profile_scan_legacy_backup_v1"
    /**
     * The order left, top, right, bottom matters: legacy reads these keys by index and projection
     * zips them with the outer coordinates in the same order.
     */
    private val outerKeys = listOf(
        "npc_scan_left_ratio", "npc_scan_top_ratio", "npc_scan_right_ratio",
        "npc_scan_bottom_ratio"
    )
    fun slot(id: Int): String {
        require(id in 1..3)
        return "saved_profile_${id}_scan_v1"
    }
    fun templateSlot(id: Int): String {
        require(id in listOf(-101, -102, -103))
        return "builtin_profile_${id}_scan_v1"
    }
    /**
     * A stored template slot takes precedence over the fallback, and a non-string value there
     * throws. The fallback must already carry the matching identity, for example "template:-102"
     * for id -102.
     */
    fun template(values: Map<String, Any?>, id: Int, fallback: ProfileScanSnapshot): ProfileScanSnapshot {
        require(fallback.identity == "template:$id")
        return if (values.containsKey(templateSlot(id))) {
            decode(values[templateSlot(id)] as? String ?: error("Corrupt template scan"), "template:$id")
        } else validate(fallback)
    }
    fun personal(id: Int) = run { require(id in 1..3); "personal:$id" }
    private fun validIdentity(id: String) = id == "working" || id in (1..3).map(::personal) ||
        id in listOf("template:-101", "template:-102", "template:-103")

    /**
     * Each of the eight ratios must be finite and within 0..1, and each region must have positive
     * width and height. The inner region must sit inside the outer one, edges included, so outer
     * left 0.1 with inner left 0.05 throws. The same object is returned so that calls can chain.
     */
    fun validate(s: ProfileScanSnapshot): ProfileScanSnapshot {
        require(validIdentity(s.identity))
        listOf(s.outer, s.inner).forEach { region ->
            require(listOf(region.left, region.top, region.right, region.bottom)
                .all { it.isFinite() && it in 0f..1f } && region.width > 0f && region.height > 0f)
        }
        require(s.inner.left >= s.outer.left && s.inner.top >= s.outer.top &&
            s.inner.right <= s.outer.right && s.inner.bottom <= s.outer.bottom)
        return s
    }
    fun encode(s: ProfileScanSnapshot): String {
        validate(s)
        // Local helper that returns a new object with the four coordinates widened to double.
        fun regionJson(region: ScanRegion) = JSONObject()
            .put("left", region.left.toDouble()).put("top", region.top.toDouble())
            .put("right", region.right.toDouble()).put("bottom", region.bottom.toDouble())
        // The version must be 1 and the coordinate space 4, because decode accepts exactly these
        // values.
        return JSONObject().put("version", 1).put("identity", s.identity)
            .put("coordinate_space_version", 4).put("outer", regionJson(s.outer))
            .put("inner", regionJson(s.inner)).put("inner_enabled", s.enabled)
            .put("advanced", s.advanced).toString()
    }
    /**
     * Parsing is strict: the key sets of the root and of each region must match exactly, with no
     * extra or missing keys. The is Number and is Boolean checks reject values such as numeric
     * strings before the typed getters read them.
     */
    fun decode(raw: String, expected: String? = null): ProfileScanSnapshot {
        fun readRegion(parent: JSONObject, key: String): ScanRegion {
            val region = parent.getJSONObject(key)
            require(region.keys().asSequence().toSet() == setOf("left", "top", "right", "bottom"))
            require(listOf("left", "top", "right", "bottom").all { region.get(it) is Number })
            return ScanRegion(region.getDouble("left").toFloat(), region.getDouble("top").toFloat(),
                region.getDouble("right").toFloat(), region.getDouble("bottom").toFloat())
        }
        val root = JSONObject(raw)
        require(root.keys().asSequence().toSet() == setOf("version", "identity",
            "coordinate_space_version", "outer", "inner", "inner_enabled", "advanced"))
        // These are compared as doubles, so both 1 and 1.0 pass.
        require(root.get("version") is Number && root.getDouble("version") == 1.0 &&
            root.get("coordinate_space_version") is Number && root.getDouble("coordinate_space_version") == 4.0)
        require(root.get("inner_enabled") is Boolean && root.get("advanced") is Boolean)
        val snapshot = validate(ProfileScanSnapshot(root.getString("identity"), readRegion(root, "outer"), readRegion(root, "inner"),
            root.getBoolean("inner_enabled"), root.getBoolean("advanced")))
        if (expected != null) require(snapshot.identity == expected)
        return snapshot
    }
    /**
     * The snapshot is decoded, then its projection is rebuilt and every flat key must equal the
     * stored value. For example, a stored npc_scan_left_ratio of 0.2 against a snapshot left of
     * 0.25 throws "Legacy scan projection drift". CURRENT and VERSION are skipped because they are
     * the source and are already checked.
     */
    fun current(values: Map<String, Any?>): ProfileScanSnapshot {
        require(values[VERSION] == 1)
        val raw = values[CURRENT] as? String ?: error("Missing working scan")
        val snapshot = decode(raw)
        projection(snapshot).forEach { (k, v) -> if (k !in setOf(CURRENT, VERSION)) require(values[k] == v) { "Legacy scan projection drift" } }
        return snapshot
    }
    /**
     * The stored identity must be "personal:<id>".
     */
    fun saved(values: Map<String, Any?>, id: Int): ProfileScanSnapshot =
        decode(values[slot(id)] as? String ?: error("Missing profile scan"), personal(id))
    /**
     * A missing coordinate-space version counts as 0. Outer values may be any Number, but inner
     * ratios must be Float values with version 4. Missing enabled or advanced flags become false,
     * and the identity is always "working".
     */
    fun legacy(values: Map<String, Any?>): ProfileScanSnapshot {
        val version = values["npc_scan_coord_space_version"] as? Int ?: 0
        require(version in 0..4)
        val outer = outerKeys.map { (values[it] as? Number ?: error("Missing legacy ROI")).toFloat() }
            .also { require(it.all(Float::isFinite)) }
        val region = ScanRegion(outer[0], outer[1], outer[2], outer[3])
        val keys = listOf("inner_scan_left_ratio", "inner_scan_top_ratio", "inner_scan_right_ratio",
            "inner_scan_bottom_ratio", InnerScanSettings.VERSION)
        // Inner scan keys are stored either all together or not at all.
        require(keys.none(values::containsKey) || keys.all(values::containsKey))
        if (keys.any(values::containsKey)) {
            require(values[InnerScanSettings.VERSION] == 4)
            require(keys.take(4).all { values[it] is Float && (values[it] as Float).isFinite() })
        }
        require(!values.containsKey(InnerScanSettings.ENABLED) || values[InnerScanSettings.ENABLED] is Boolean)
        require(!values.containsKey("npc_scan_advanced") || values["npc_scan_advanced"] is Boolean)
        return validate(ProfileScanSnapshot("working", region,
            InnerScanSettings.load(values, region),
            values[InnerScanSettings.ENABLED] == true, values["npc_scan_advanced"] == true))
    }
    /**
     * When VERSION already exists, this only verifies the working snapshot and every profile
     * flagged as saved, and returns an empty map, meaning nothing is written. Otherwise it returns
     * every entry to write; keys already present are never overwritten.
     */
    fun migration(values: Map<String, Any?>, canonical: ProfileScanSnapshot,
        rawLegacy: Map<String, Any?> = values): Map<String, Any?> {
        if (values.containsKey(VERSION)) {
            require(values[VERSION] == 1); current(values); (1..3).forEach {
                if (values["saved_profile_${it}_saved"] == true) saved(values, it)
            }; return emptyMap()
        }
        // Any of these keys without VERSION means an earlier migration stopped partway, and that
        // state is refused.
        require(listOf(CURRENT, SEED, BACKUP).none(values::containsKey)) { "Partial scan migration" }
        require(!values.containsKey("active_builtin_template_id_v1") ||
            values["active_builtin_template_id_v1"] in listOf(0, -101, -102, -103))
        // The value 0 means no active template and gives the identity "working".
        val active = (values["active_builtin_template_id_v1"] as? Int).takeUnless { it == 0 }
        val identity = active?.let { "template:$it" } ?: "working"
        // The seed always keeps the identity "working", whichever template is active.
        val current = canonical.copy(identity = identity); validate(current)
        val seed = canonical.copy(identity = "working")
        val result = linkedMapOf<String, Any?>(SEED to encode(seed), CURRENT to encode(current), VERSION to 1)
        // Existing template slots are only checked, never replaced.
        listOf(-101, -102, -103).forEach { id ->
            if (values.containsKey(templateSlot(id))) {
                decode(values[templateSlot(id)] as? String ?: error("Corrupt template scan"), "template:$id")
            }
        }
        // The active template gets a slot only when it has none.
        if (active != null && !values.containsKey(templateSlot(active))) result[templateSlot(active)] = encode(current)
        // Only the legacy keys present in rawLegacy are copied, so the backup records the raw
        // pre-migration values.
        result[BACKUP] = JSONObject().apply {
            (outerKeys + listOf("npc_scan_coord_space_version", "npc_scan_advanced",
                "inner_scan_left_ratio", "inner_scan_top_ratio", "inner_scan_right_ratio",
                "inner_scan_bottom_ratio", InnerScanSettings.VERSION, InnerScanSettings.ENABLED))
                .forEach { if (rawLegacy.containsKey(it)) put(it, rawLegacy[it]) }
        }.toString()
        (1..3).forEach { id -> if (values["saved_profile_${id}_saved"] == true) {
            // A saved profile that already has a slot is verified; one without a slot receives the
            // canonical scan under its personal identity.
            if (values.containsKey(slot(id))) saved(values, id) else result[slot(id)] =
                encode(canonical.copy(identity = personal(id)))
        } }
        // This overwrites CURRENT and VERSION with the same values and adds the flat legacy keys.
        result += projection(current)
        return result
    }
    /**
     * The flat keys repeat the snapshot: the outer ratios as Float, coordinate space 4, the
     * advanced flag, and whatever InnerScanSettings.snapshot derives. current compares stored
     * values against this map.
     */
    fun projection(s: ProfileScanSnapshot): Map<String, Any> {
        validate(s)
        return linkedMapOf<String, Any>(CURRENT to encode(s), VERSION to 1,
            "npc_scan_coord_space_version" to 4, "npc_scan_advanced" to s.advanced)
            .also { it += outerKeys.zip(listOf(s.outer.left, s.outer.top, s.outer.right, s.outer.bottom)) }
            .also { it += InnerScanSettings.snapshot(s.inner, s.outer, s.enabled) }
    }
    /**
     * The outer coordinates come from "scan", and a coordinate_space_version there is optional but
     * must be 4 if present. Without "inner_scan", the inner region is centred in the outer one.
     * The enabled and advanced flags default to false but must be Boolean when present, and the
     * identity comes from the caller.
     */
    fun fromFile(root: JSONObject, identity: String): ProfileScanSnapshot {
        val scan = root.getJSONObject("scan")
        listOf("left", "top", "right", "bottom").forEach { require(scan.get(it) is Number) }; if (scan.has("coordinate_space_version"))
            require(scan.get("coordinate_space_version") is Number &&
                scan.getDouble("coordinate_space_version") == 4.0)
        val outer = ScanRegion(scan.getDouble("left").toFloat(), scan.getDouble("top").toFloat(),
            scan.getDouble("right").toFloat(), scan.getDouble("bottom").toFloat())
        val inner = root.optJSONObject("inner_scan")?.let {
            require(it.get("coordinate_space_version") is Number &&
                it.getDouble("coordinate_space_version") == 4.0)
            listOf("left", "top", "right", "bottom").forEach { key ->
                require(it.get(key) is Number)
            }
            ScanRegion(it.getDouble("left").toFloat(), it.getDouble("top").toFloat(),
                it.getDouble("right").toFloat(), it.getDouble("bottom").toFloat())
        } ?: ScanRegion.centeredIn(outer)
        val innerObject = root.optJSONObject("inner_scan")
        val speedObject = root.optJSONObject("scan_speed")
        if (innerObject != null && innerObject.has("enabled"))
            require(innerObject.get("enabled") is Boolean)
        if (speedObject != null && speedObject.has("advanced"))
            require(speedObject.get("advanced") is Boolean)
        return validate(ProfileScanSnapshot(identity, outer, inner, innerObject?.optBoolean("enabled", false) == true,
            speedObject?.optBoolean("advanced", false) == true))
    }
}
