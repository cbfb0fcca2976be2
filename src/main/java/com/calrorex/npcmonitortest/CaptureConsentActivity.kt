/*
 * Asks the user for screen-capture consent on behalf of OverlayService, which as a service cannot
 * start the system's consent screen for a result. It shows no UI of its own: onCreate opens
 * ScreenCaptureService.consentIntent, and the result, or a refusal when the screen cannot open,
 * goes to the live service's captureConsent for the SessionLifecycle attempt named in the intent;
 * every path ends in finish().
 */
package com.calrorex.npcmonitortest

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class CaptureConsentActivity : Activity() {
    companion object {
        const val EXTRA_SESSION = "capture_session"
        private const val REQUEST_CAPTURE = 7201
    }

    private val session get() = intent.getLongExtra(EXTRA_SESSION, 0L)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity is still waiting for the consent screen it opened.
        if (savedInstanceState != null) return
        try {
            startActivityForResult(ScreenCaptureService.consentIntent(this), REQUEST_CAPTURE)
        } catch (e: RuntimeException) {
            OverlayService.activeInstance?.captureConsent(session, RESULT_CANCELED, null)
            finish()
        }
    }

    @Deprecated("Activity result API kept simple for this small consent helper")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CAPTURE) OverlayService.activeInstance?.captureConsent(session, resultCode, data)
        finish()
    }
}
