/*
 * Exports or imports a settings profile through the system document picker, and every path ends in
 * finish(), so the activity shows no UI of its own. onCreate reads the mode extra and launches a
 * create or open picker. onActivityResult sends the chosen Uri to exportToUri or importFromUri.
 * Export builds a JSON tree from one snapshot of the shared preferences: the current profile, up
 * to three saved slots and the template scans. Import does not parse the file: it reads the text
 * and broadcasts it unchanged within this package. The observation mode saves the zipped
 * observation log (ObservationStore.export) to a created document the same way.
 */
package com.calrorex.npcmonitortest

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ProfileTransferActivity : Activity() {
    /**
     * Lazy, so the preference file is opened only when an export actually builds its JSON.
     */
    private val prefs by lazy {
        getSharedPreferences(OverlayService.PREFS, MODE_PRIVATE)
    }

    companion object {
        const val EXTRA_MODE = "profile_transfer_mode"
        const val MODE_EXPORT = "export"
        const val MODE_IMPORT = "import"
        const val MODE_OBSERVATION = "observation"

        /**
         * These codes tell the two picker results apart in onActivityResult; any other code simply
         * finishes.
         */
        private const val REQUEST_CREATE_FILE = 7101
        private const val REQUEST_OPEN_FILE = 7102
        private const val REQUEST_CREATE_OBSERVATION = 7103
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or unknown mode finishes at once, without opening a picker.
        when (intent.getStringExtra(EXTRA_MODE)) {
            MODE_EXPORT -> openCreateFilePicker()
            MODE_IMPORT -> openImportFilePicker()
            MODE_OBSERVATION -> openObservationPicker()
            else -> finish()
        }
    }

    private fun openCreateFilePicker() {
        // Locale.US keeps the digits ASCII, and the dash and underscore pattern keeps colons out
        // of the suggested file name.
        val timestamp = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(Date())
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "application/octet-stream"
            putExtra(Intent.EXTRA_TITLE, "NPC_Monitor_Profile_$timestamp.npcprofile")
        }
        try {
            startActivityForResult(intent, REQUEST_CREATE_FILE)
        } catch (e: Exception) {
            Toast.makeText(this, "Không mở được hộp thoại lưu file", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    private fun openObservationPicker() {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType("application/zip").putExtra(Intent.EXTRA_TITLE, "NPC_Monitor_Observation.zip")
        try {
            startActivityForResult(intent, REQUEST_CREATE_OBSERVATION)
        } catch (e: Exception) {
            Toast.makeText(this, "Không mở được hộp thoại lưu file", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    private fun openImportFilePicker() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            // The broad type lets EXTRA_MIME_TYPES act as the real filter, so only the three
            // listed types can be chosen.
            type = "*/*"
            putExtra(
                Intent.EXTRA_MIME_TYPES,
                arrayOf(
                    "application/octet-stream",
                    "application/json",
                    "text/plain"
                )
            )
        }
        try {
            startActivityForResult(intent, REQUEST_OPEN_FILE)
        } catch (e: Exception) {
            Toast.makeText(this, "Không mở được hộp thoại chọn file", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    @Deprecated("Activity result API kept simple for this small transfer helper")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // A cancelled picker or a missing Uri ends the activity silently, with no toast.
        if (resultCode != RESULT_OK || uri == null) {
            finish()
            return
        }
        when (requestCode) {
            REQUEST_CREATE_FILE -> exportToUri(uri)
            REQUEST_OPEN_FILE -> importFromUri(uri)
            REQUEST_CREATE_OBSERVATION -> exportObservation(uri)
            else -> finish()
        }
    }

    private fun exportToUri(uri: Uri) {
        try {
            val root = buildProfileJson()
            // A null stream is turned into an IllegalStateException by error() and caught below.
            // The use blocks close the writer and then the stream, and toString(2) indents by two
            // spaces.
            contentResolver.openOutputStream(uri)?.use { output ->
                OutputStreamWriter(output, StandardCharsets.UTF_8).use { writer ->
                    writer.write(root.toString(2))
                }
            } ?: error("Không mở được file đích")
            Toast.makeText(this, "ĐÃ XUẤT PROFILE", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(this, "XUẤT PROFILE THẤT BẠI", Toast.LENGTH_SHORT).show()
        } finally {
            // Runs after both success and failure, so the activity never stays open after a
            // transfer.
            finish()
        }
    }

    /** export closes the stream once the zip is written. */
    private fun exportObservation(uri: Uri) {
        try {
            ObservationRecorder(this).store.export(contentResolver.openOutputStream(uri) ?: error("Không mở được file đích"))
            Toast.makeText(this, "ĐÃ XUẤT NHẬT KÝ", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(this, "XUẤT NHẬT KÝ THẤT BẠI", Toast.LENGTH_SHORT).show()
        } finally {
            finish()
        }
    }

    private fun importFromUri(uri: Uri) {
        try {
            // readText loads the whole file into memory. A null stream from the resolver becomes
            // an exception and shows the failure toast.
            val json = contentResolver.openInputStream(uri)?.use { input ->
                BufferedReader(InputStreamReader(input, StandardCharsets.UTF_8)).use { reader ->
                    reader.readText()
                }
            } ?: error("Không đọc được file")
            // setPackage limits delivery to receivers in this app's own package, and the full file
            // text travels in the profile_json extra.
            sendBroadcast(
                Intent(ProfileFileImport.ACTION).apply {
                    setPackage(packageName)
                    putExtra(ProfileFileImport.EXTRA_JSON, json)
                }
            )
            Toast.makeText(this, "ĐÃ ĐỌC FILE PROFILE", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(this, "FILE PROFILE KHÔNG ĐỌC ĐƯỢC", Toast.LENGTH_SHORT).show()
        } finally {
            finish()
        }
    }

    /**
     * Any invalid stored value below throws, which aborts the whole export and shows the failure
     * toast in exportToUri.
     */
    @Throws(JSONException::class)
    private fun buildProfileJson(): JSONObject {
        val root = JSONObject()
        root.put("format", "npcprofile")
        root.put("version", 1)
        root.put("app", "NPC Monitor")
        root.put("exported_at", System.currentTimeMillis())

        // Runs before prefs.all is taken, so the map read afterwards reflects whatever state it
        // leaves in prefs.
        ProfileScanPreferences.ensureLegacy(prefs)
        // Every later read uses this single snapshot, so all sections of the export come from the
        // same moment.
        val all = prefs.all
        val currentSnapshot = ProfileScanStorage.current(all)

        val current = JSONObject()
        // Clamped to 0..25: a stored 30 exports 25 points, and a negative count gives an empty
        // points array.
        val currentCount = intValue(all, "manual_point_count", 0)
            .coerceIn(0, 25)
        current.put("point_count", currentCount)
        // Defaults to 7 and is clamped to 1..25 on its own, without reference to the point count.
        current.put(
            "key_point",
            intValue(all, "key_point", 7)
                .coerceIn(1, 25)
        )
        current.put("points", buildPointArray("manual_point", currentCount, all))
        ProfileScanTransfer.attach(current, currentSnapshot)
        root.put("current", current)

        val saved = JSONArray()
        // Each slot is skipped unless its saved flag is true and it has at least one point. So
        // profiles may be empty, and each id keeps its slot number, which leaves gaps visible.
        for (index in 1..3) {
            val savedPrefix = "saved_profile_$index"
            val isSaved = boolValue(all, savedPrefix + "_saved", false)
            val pointCount = intValue(
                all,
                savedPrefix + "_point_count",
                0
            ).coerceIn(0, 25)
            if (!isSaved || pointCount <= 0) continue
            val profile = JSONObject()
            profile.put("id", index)
            profile.put("point_count", pointCount)
            profile.put(
                "key_point",
                intValue(all, savedPrefix + "_key_point", 7)
                    .coerceIn(1, 25)
            )
            profile.put("points", buildPointArray(savedPrefix + "_point", pointCount, all))
            ProfileScanTransfer.attach(profile, ProfileScanStorage.saved(all, index))
            saved.put(profile)
        }
        root.put("profiles", saved)

        val templateScans = JSONArray()
        // Fixed template ids. Only slots whose key exists are exported; absent ones are skipped
        // without error.
        listOf(
            -101,
            -102,
            -103
        ).forEach { id ->
            val slot = ProfileScanStorage.templateSlot(id)
            if (all.containsKey(slot)) {
                // A present value that is not a String aborts the whole export.
                val encoded = all[slot] as? String ?: error("Corrupt template scan")
                val snapshot = ProfileScanStorage.decode(encoded, "template:$id")
                templateScans.put(
                    JSONObject()
                        .put("id", id)
                        .put(ProfileScanTransfer.FIELD, JSONObject(ProfileScanStorage.encode(snapshot)))
                )
            }
        }
        root.put("template_scans", templateScans)
        // Called last, after every section is on root, together with the current snapshot.
        ProfileScanTransfer.topLevel(root, currentSnapshot)
        return root
    }

    /**
     * A missing key yields the default. A present value of the wrong type, or null, throws an
     * IllegalStateException.
     */
    private fun intValue(values: Map<String, *>, key: String, default: Int): Int =
        if (!values.containsKey(key)) default else values[key] as? Int ?: error("Invalid stored integer")

    private fun boolValue(values: Map<String, *>, key: String, default: Boolean): Boolean =
        if (!values.containsKey(key)) default else values[key] as? Boolean ?: error("Invalid stored boolean")

    /**
     * Besides the type check, NaN or an infinite value fails require with an
     * IllegalArgumentException.
     */
    private fun floatValue(values: Map<String, *>, key: String, default: Float): Float {
        if (!values.containsKey(key)) return default
        return (values[key] as? Float ?: error("Invalid stored coordinate"))
            .also { require(it.isFinite()) }
    }

    /**
     * Delays must be stored as Long; a stored Int fails here.
     */
    private fun longValue(values: Map<String, *>, key: String, default: Long): Long =
        if (!values.containsKey(key)) default else values[key] as? Long ?: error("Invalid stored delay")

    @Throws(JSONException::class)
    private fun buildPointArray(prefix: String, count: Int, values: Map<String, *>): JSONArray {
        val points = JSONArray()
        for (index in 1..count) {
            val key = prefix + "$index"
            val point = JSONObject()
            point.put("point", index)
            point.put("center_x", floatValue(values, key + "_center_x", 0f))
            point.put("center_y", floatValue(values, key + "_center_y", 0f))
            point.put("screen_width", floatValue(values, key + "_screen_width", 0f))
            point.put("screen_height", floatValue(values, key + "_screen_height", 0f))
            // Relative coordinates default to the middle (0.5), while absolute positions and sizes
            // default to 0.
            point.put("cx", floatValue(values, key + "_cx", 0.5f))
            point.put("cy", floatValue(values, key + "_cy", 0.5f))
            val delay = longValue(values, key + "_delay_ms", 500L)
            // A missing delay defaults to 500. The value is clamped to 0..60000 ms, so 75000
            // becomes 60000 and -5 becomes 0.
            point.put("delay_ms", delay.coerceIn(0L, 60000L))
            points.put(point)
        }
        return points
    }
}
