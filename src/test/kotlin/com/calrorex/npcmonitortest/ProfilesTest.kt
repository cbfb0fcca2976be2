/*
 * Jobs 10-11: slots, built-in templates, export and import through ProfileTransferActivity, and the
 * scan and import rules that refuse bad data; point text kept encrypted in PointTextSecureStore.
 */
package com.calrorex.npcmonitortest

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.assertThrows
import org.junit.Test
import stubs.keystore.AndroidKeyStoreStandIn
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Each test works on the application's npc_monitor_settings preferences, read back through
 * prefs.all after every committed edit, so the storage objects are checked against what was really
 * persisted.
 */
@RunWith(RobolectricTestRunner::class)
class ProfilesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs: SharedPreferences = context.getSharedPreferences("npc_monitor_settings", Context.MODE_PRIVATE)

    /**
     * The block gets a snapshot of prefs.all taken before it runs, so values it stages are not
     * visible in that map; the commit is asserted, so a write that fails stops the test at this
     * point.
     */
    private fun edit(block: (Map<String, Any?>, SharedPreferences.Editor) -> Unit) {
        val editor = prefs.edit(); block(prefs.all, editor); assertTrue(editor.commit())
    }

    /** A scanned working profile with two points. */
    private fun workingWithPoints() = edit { values, editor ->
        WorkingProfileStorage.stageEmpty(values, editor)
        // Two points with key point 2; the count must match the loop below, which writes points 1
        // and 2.
        editor.putInt("manual_point_count", 2).putInt("key_point", 2)
        // Each centre is the ratio times the screen size. Point 1: cx 0.25, centre x 0.25 × 1920 =
        // 480, delay 300 ms. Point 2: cx 0.5, centre x 960, delay 600 ms.
        for (i in 1..2) editor.putFloat("manual_point${i}_cx", 0.25f * i).putFloat("manual_point${i}_cy", 0.5f)
            .putFloat("manual_point${i}_center_x", 480f * i).putFloat("manual_point${i}_center_y", 540f)
            .putFloat("manual_point${i}_screen_width", 1920f).putFloat("manual_point${i}_screen_height", 1080f)
            .putLong("manual_point${i}_delay_ms", 300L * i)
        // Staged on the same editor, so the points and the new scan land in one commit.
        WorkingProfileStorage.stageNewScan(editor, 2)
    }

    @Test fun savesToSlotAndLoadsBack() {
        workingWithPoints()
        assertTrue(WorkingProfileStorage.valid(prefs.all))
        // Only the inner region changes, to 0.3..0.5, so a reload that fell back to the seed scan
        // would fail the equality below.
        val draft = ProfileScanStorage.current(prefs.all).copy(inner = ScanRegion(0.3f, 0.3f, 0.5f, 0.5f))
        edit { values, editor -> WorkingProfileStorage.stagePersonalSave(editor, values, 2, draft) }
        // Emptying the working profile makes it invalid, so the valid result after the load can
        // only come from slot 2.
        edit { values, editor -> WorkingProfileStorage.stageEmpty(values, editor) }
        assertFalse(WorkingProfileStorage.valid(prefs.all))
        edit { values, editor -> ProfileFileImport.stageSlotLoad(values, editor, 2) }
        assertTrue(WorkingProfileStorage.valid(prefs.all))
        assertEquals(draft, ProfileScanStorage.current(prefs.all))
        // 0.5 and 600 are point 2's values from workingWithPoints: 0.25 × 2 and 300 × 2.
        assertEquals(0.5f, prefs.getFloat("manual_point2_cx", 0f))
        assertEquals(600L, prefs.getLong("manual_point2_delay_ms", 0L))
    }

    @Test fun builtInTemplateLoadsAndCopiesOnlyIntoFreeSlot() {
        val game = ProfileTemplateMenu.Game.KY_UC
        val json = BuiltInProfileTemplates.read(context, game)
        var loaded: ProfileTemplateMenu.Game? = null
        ProfileTemplateMenu.select(game) { loaded = it }
        assertEquals(game, loaded)
        edit { values, editor -> ProfileFileImport.stageTemplate(values, editor, json, game) }
        // Loading the KY_UC template marks the working scan as template:-102 and records -102 as
        // the active built-in template id.
        assertEquals("template:-102", ProfileScanStorage.current(prefs.all).identity)
        assertEquals(-102, prefs.getInt("active_builtin_template_id_v1", 0))
        assertEquals(1, prefs.getInt("manual_point_count", 0))
        edit { values, editor -> ProfileFileImport.stageTemplateCopy(values, editor, json, game, 1) }
        assertEquals("personal:1", ProfileScanStorage.saved(prefs.all, 1).identity)
        // Slot 1 now holds the copy, so a second copy into it throws before anything is committed.
        assertThrows(IllegalArgumentException::class.java) {
            ProfileFileImport.stageTemplateCopy(prefs.all, prefs.edit(), json, game, 1)
        }
        // The lambda errors if it is called, so this also shows slot 4 is refused without asking
        // whether it is free.
        assertFalse(ProfileTemplateMenu.canCopyTo(4) { error("not asked") })
    }

    @Test fun exportThenImportRoundTripsPointsAndScan() {
        workingWithPoints()
        // advanced is set as well, so the round trip carries both the inner region and the flag.
        val draft = ProfileScanStorage.current(prefs.all).copy(inner = ScanRegion(0.3f, 0.3f, 0.5f, 0.5f), advanced = true)
        edit { values, editor -> WorkingProfileStorage.stagePersonalSave(editor, values, 3, draft) }
        // Snapshot taken after the slot 3 save; the key comparison at the end is made against it.
        val before = prefs.all
        val out = ByteArrayOutputStream()
        val target = Uri.parse("content://docs/profile.npcprofile")
        // The activity's export write goes into out, which is then read back as UTF-8 JSON.
        shadowOf(context.contentResolver).registerOutputStream(target, out)
        transfer(ProfileTransferActivity.MODE_EXPORT, Intent.ACTION_CREATE_DOCUMENT, target)
        val exported = JSONObject(out.toString("UTF-8"))
        assertEquals("npcprofile", exported.getString("format"))

        // Every key is cleared, so anything present after the import had to come from the exported
        // file.
        edit { _, editor -> editor.clear() }
        var applied = 0
        // The receiver's callback counts applied imports; the assertion below expects exactly one.
        context.registerReceiver(ProfileImportReceiver(prefs) { applied++ }, ProfileImportReceiver.filter(),
            Context.RECEIVER_NOT_EXPORTED)
        val source = Uri.parse("content://docs/picked.npcprofile")
        shadowOf(context.contentResolver).registerInputStream(source, ByteArrayInputStream(out.toByteArray()))
        transfer(ProfileTransferActivity.MODE_IMPORT, Intent.ACTION_OPEN_DOCUMENT, source)
        // The import result arrives as a broadcast, so the main looper is run before the count is
        // checked.
        ShadowLooper.idleMainLooper()
        assertEquals(1, applied)
        assertEquals(draft.copy(identity = "working"), ProfileScanStorage.current(prefs.all))
        assertEquals(draft.copy(identity = "personal:3"), ProfileScanStorage.saved(prefs.all, 3))
        // Every point key of the working profile and of slot 3 must come back with the same value;
        // keys ending in text_enabled are left out of the comparison.
        for (key in before.keys.filter { it.startsWith("manual_point") || it.startsWith("saved_profile_3_point") }
            .filterNot { it.endsWith("text_enabled") }) assertEquals(key, before[key], prefs.all[key])
    }

    /**
     * Opens ProfileTransferActivity in the given mode, checks it asked for a document with the
     * expected action, answers RESULT_OK with uri and requires the activity to finish.
     */
    private fun transfer(mode: String, action: String, uri: Uri) {
        val intent = Intent(context, ProfileTransferActivity::class.java).putExtra(ProfileTransferActivity.EXTRA_MODE, mode)
        val activity = Robolectric.buildActivity(ProfileTransferActivity::class.java, intent).setup().get()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(action, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertTrue(activity.isFinishing)
    }

    @Test fun validateKeepsInnerInsideOuter() {
        val outer = ScanRegion(0.1f, 0.1f, 0.9f, 0.9f)
        // The inner left edge 0.1 and bottom 0.9 sit exactly on the outer edges, and that is still
        // accepted.
        val edge = ProfileScanSnapshot("working", outer, ScanRegion(0.1f, 0.2f, 0.3f, 0.9f), false, false)
        assertEquals(edge, ProfileScanStorage.validate(edge))
        assertThrows(IllegalArgumentException::class.java) {
            // An inner left of 0.05 lies outside the outer left of 0.1, so it is refused.
            ProfileScanStorage.validate(edge.copy(inner = ScanRegion(0.05f, 0.2f, 0.3f, 0.4f)))
        }
        assertThrows(IllegalArgumentException::class.java) { ProfileScanStorage.validate(edge.copy(identity = "personal:4")) }
    }

    @Test fun currentRefusesDriftedLegacyKeys() {
        edit { values, editor -> WorkingProfileStorage.stageEmpty(values, editor) }
        assertEquals(WorkingProfileStorage.seed(), ProfileScanStorage.current(prefs.all))
        // A single drifted legacy inner key, 0.41, is enough to make current refuse the stored
        // scan.
        prefs.edit().putFloat("inner_scan_left_ratio", 0.41f).commit()
        assertThrows(IllegalArgumentException::class.java) { ProfileScanStorage.current(prefs.all) }
    }

    @Test fun legacyScanKeysMigrateOnce() {
        edit { _, editor ->
            listOf("left" to 0.1f, "top" to 0.2f, "right" to 0.7f, "bottom" to 0.9f)
                .forEach { (side, ratio) -> editor.putFloat("npc_scan_${side}_ratio", ratio) }
            editor.putBoolean("npc_scan_advanced", true)
        }
        // The four npc_scan_* ratios become the outer region 0.1, 0.2, 0.7, 0.9, with the inner
        // region centred in it and the advanced flag kept.
        ProfileScanPreferences.ensureLegacy(prefs)
        val outer = ScanRegion(0.1f, 0.2f, 0.7f, 0.9f)
        assertEquals(ProfileScanSnapshot("working", outer, ScanRegion.centeredIn(outer), false, true),
            ProfileScanStorage.current(prefs.all))
        val migrated = prefs.all
        // A second call leaves every key unchanged.
        ProfileScanPreferences.ensureLegacy(prefs)
        assertEquals(migrated, prefs.all)
        // With the version key gone and the migrated keys still present, migration refuses to run
        // again.
        prefs.edit().remove(ProfileScanStorage.VERSION).commit()
        assertThrows(IllegalArgumentException::class.java) { ProfileScanPreferences.ensureLegacy(prefs) }
    }

    @Test fun badImportIsRefusedAndChangesNothing() {
        workingWithPoints()
        val good = JSONObject(BuiltInProfileTemplates.read(context, ProfileTemplateMenu.Game.TAI_KHOI))
        val before = prefs.all
        // cx 1.5 lies outside the 0..1 ratio range.
        val badRatio = JSONObject(good.toString()).apply {
            getJSONObject("current").getJSONArray("points").getJSONObject(0).put("cx", 1.5)
        }
        val duplicate = JSONObject(good.toString()).apply {
            val current = getJSONObject("current")
            val point = current.getJSONArray("points").getJSONObject(0)
            // The point is copied and point_count raised to 2, so the count matches but the two
            // points are identical.
            current.put("point_count", 2).getJSONArray("points").put(JSONObject(point.toString()))
        }
        for (bad in listOf(badRatio, duplicate)) assertFalse(ProfileFileImport.apply(prefs, bad.toString()))
        // Both refused imports leave every key as it was; the good template then applies, showing
        // the refusals came from the edits alone.
        assertEquals(before, prefs.all)
        assertTrue(ProfileFileImport.apply(prefs, good.toString()))
    }

    @Test fun pointTextIsStoredEncryptedAndReadBack() {
        AndroidKeyStoreStandIn.install()
        val store = PointTextSecureStore(context)
        // Nothing is stored for slot 1, point 3 before the save.
        assertNull(store.load(1, 3))
        assertTrue(store.save(1, 3, PointTextSecureStore.Kind.PASSWORD, "mat-khau-1"))
        val raw = context.getSharedPreferences("point_text_secure_store_v1", Context.MODE_PRIVATE).all
        // No raw value in the store's preferences contains the plain text.
        assertFalse(raw.values.any { it.toString().contains("mat-khau-1") })
        assertEquals(PointTextSecureStore.Entry(PointTextSecureStore.Kind.PASSWORD, "mat-khau-1"), store.load(1, 3))
    }
}
