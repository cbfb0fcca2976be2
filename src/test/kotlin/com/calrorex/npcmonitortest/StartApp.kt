/*
 * The README's start command: MainActivity under Robolectric, its host here, with the refusing
 * licence stand-in on https://license-api.example. It types a key into the LICENSE screen as a user
 * would and saves a PNG of each screen it shows under target/screens/: the licence check of a saved
 * session, LICENSE with the stand-in's refusal, the popup of a refused activation, and START for a
 * saved session whose licence server is out of reach (the licence stays unverified).
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.calrorex.npcmonitortest

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import android.view.View
import java.io.File
import java.net.Socket
import java.time.Instant
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.license.LicenseServerStandIn

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val dir = File("target/screens").apply { mkdirs() }

    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        AndroidKeyStoreStandIn.install()
        val savedSession = {
            app.getSharedPreferences("npc_license_session", Context.MODE_PRIVATE).edit()
                .putString("token", "ab".repeat(32)).putString("license_key", "ABV2-" + "0123456789ABCDEF".repeat(2))
                .putString("license_expires_at", Instant.now().plusSeconds(10 * 86_400L).toString()).commit()
        }
        savedSession()
        val server = LicenseServerStandIn.start(443, File(System.getProperty("license.keystore")), "changeit".toCharArray())
        try {
            // A half-sent TLS hello holds the stand-in's one dispatcher thread, so the saved session's
            // check waits while the checking screen is saved; closing it lets the check through.
            val hold = Socket("127.0.0.1", 443).apply { getOutputStream().apply { write(0x16); flush() } }
            val started = System.nanoTime()
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            val activity = controller.get()
            save(activity.window.decorView, "1-checking.png")
            println("checking: ${activity.appScreen} after ${(System.nanoTime() - started) / 1_000_000} ms")
            hold.close()
            println("popup: " + waitFor { popupText() })
            save(ShadowDialog.getLatestDialog().window!!.decorView, "2-saved-session-popup.png")
            closePopup()
            save(activity.window.decorView, "3-license.png")
            type(activity, "ABV2-" + "0123456789ABCDEF".repeat(2))
            click(activity, "KÍCH HOẠT")
            println("popup: " + waitFor { popupText()?.takeIf { "INVALID_LICENSE_KEY" in it } })
            save(ShadowDialog.getLatestDialog().window!!.decorView, "4-activation-popup.png")
            println("licence server saw: " + server.log())
            controller.pause().stop().destroy()
        } finally {
            server.stop()
        }
        savedSession()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { activity.appScreen.takeIf { it == MainActivity.AppScreen.START } }
        closePopup()
        println("START: " + texts(activity))
        save(activity.window.decorView, "5-start.png")
    }

    private fun save(view: View, name: String) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(dir, name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved target/screens/$name")
    }
}
