/*
 * Receives the profile file ProfileTransferActivity reads (PROFILE_FILE_IMPORT with profile_json)
 * and applies it through ProfileFileImport, telling the user whether it was taken. OverlayService
 * registers it while it runs; blocked lets the service refuse the file while edits are blocked (it
 * says why), applied lets it redraw its points and panels.
 */
package com.calrorex.npcmonitortest

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.widget.Toast

class ProfileImportReceiver(
    private val prefs: SharedPreferences,
    private val blocked: () -> Boolean = { false },
    private val applied: () -> Unit,
) : BroadcastReceiver() {
    companion object {
        fun filter() = IntentFilter(ProfileFileImport.ACTION)
    }

    override fun onReceive(context: Context, intent: Intent) {
        val json = intent.getStringExtra(ProfileFileImport.EXTRA_JSON) ?: return
        if (blocked()) return
        val ok = ProfileFileImport.apply(prefs, json)
        Toast.makeText(context, if (ok) "ĐÃ NHẬP PROFILE" else "FILE PROFILE KHÔNG HỢP LỆ", Toast.LENGTH_SHORT).show()
        if (ok) applied()
    }
}
