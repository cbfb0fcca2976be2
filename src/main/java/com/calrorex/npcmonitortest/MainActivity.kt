/*
 * Runs the launch screen, which checks the license and then the permissions before it starts the
 * foreground overlay service. On create, a saved session is verified on a background thread while
 * a checking screen shows, and the Compose-backed appScreen then moves to START or LICENSE.
 * Activation from the license screen follows the same path. Each license request takes a token
 * from MonitorAuthorization.beginOwner, and its result is applied on the UI thread only when
 * MonitorAuthorization.accept approves that token. From START, the start button rechecks
 * authorization and the overlay and accessibility permissions, then starts OverlayService and
 * removes the task. Below the activity are its Compose screens: the checking spinner and the
 * startup screen, which refreshes the current time once a minute, shows the remaining licence time
 * (StartUiGeometry.remaining of the parsed expiresAt) and a status label from
 * MonitorAuthorization.canStart, and hands the start and permission callbacks to
 * StartupActions. Its overlays are sized as fractions of one 2:3 design box.
 */
package com.calrorex.npcmonitortest

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.calrorex.npcmonitortest.license.LicenseManager
import com.calrorex.npcmonitortest.license.LicenseResult
import com.calrorex.npcmonitortest.license.LicenseScreen
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.delay
import org.opencv.android.OpenCVLoader

class MainActivity : ComponentActivity() {

    /**
     * The ordinal values are sent to E4Diagnostics.navigation as from and to values, so reordering
     * the entries changes the numbers that are logged.
     */
    enum class AppScreen { CHECKING_LICENSE, LICENSE, START }

    private lateinit var licenseManager: LicenseManager
    /**
     * tryLaunch on this flow is called in startMonitorApp, and every later refusal or exception in
     * startMonitorServices reports failed() back to it.
     */
    private val permissionFlow = StartupPermissionFlow()
    private val accessibilityGate = StartupAccessibilityGate()
    /**
     * At most one permission dialog is tracked at a time; it is replaced by each
     * showStartupPermissions call and dismissed in onPause and onDestroy.
     */
    private var startupDialog: android.app.Dialog? = null
    /**
     * Set just before the service start and cleared only if that start throws; it blocks repeat
     * starts and stops onDestroy from ending the working-profile session while the activity
     * finishes to hand off to OverlayService.
     */
    private var requestingSession = false
    /**
     * True between onResume and onPause; dialogs, settings launches and starting all return early
     * while it is false.
     */
    private var foreground = false
    /**
     * Id for this activity instance, passed with every lifecycle, navigation and verify event sent
     * to E4Diagnostics.
     */
    private val e4Activity = E4Diagnostics.activityId()
    private var e4Snapshot: E4RuntimeSampler? = null

    /**
     * Compose state holding the latest permission snapshot, rewritten by every
     * refreshStartupPermissions call; it starts with all three flags false.
     */
    private var permissionState by mutableStateOf(StartupPermissions(false, false, false))

    /** Screen currently displayed to the user. */
    var appScreen by mutableStateOf(AppScreen.CHECKING_LICENSE)
        private set

    /**
     * licenseLoading blocks a second activateLicense while one is running and is passed to
     * LicenseScreen, licenseMessage is that screen's inline text, and a non-null popupMessage
     * drives the dialog composed in setContent.
     */
    private var licenseLoading by mutableStateOf(false)
    private var licenseMessage by mutableStateOf<String?>(null)
    private var popupMessage by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        E4Diagnostics.anchor()
        E4Diagnostics.activity(e4Activity, E4ActivityStage.CREATE, savedInstanceState != null)
        // If an OverlayService instance is live, pauseForAppUi is called on it as this activity is
        // created.
        OverlayService.activeInstance?.pauseForAppUi()

        // Hides the status and navigation bars; with immersive sticky, a swipe shows them briefly
        // before they hide again.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.decorView.systemUiVisibility = android.view.View.SYSTEM_UI_FLAG_FULLSCREEN or
             android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
             android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
             android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
             android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
             android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE

        // A failed OpenCV load is only logged, and startup continues either way.
        if (!OpenCVLoader.initLocal()) {
            Log.e(TAG, "OpenCV initialization failed!")
        } else {
            Log.i(TAG, "OpenCV loaded successfully")
        }

        // Must be assigned before setContent, because the START branch reads savedExpiresAt from
        // it, and reading a lateinit property before assignment throws.
        licenseManager = LicenseManager(applicationContext)

        setContent {
            val configuration = LocalConfiguration.current
            // Reruns whenever the screen or the configured size changes. On START without the
            // preview drawables (startupPreviewAvailable false), the window shrinks to a centered
            // box; in every other case it fills the display.
            LaunchedEffect(appScreen, configuration.screenWidthDp, configuration.screenHeightDp) {
                if (appScreen == AppScreen.START && !startupPreviewAvailable(this@MainActivity)) {
                    val metrics = resources.displayMetrics
                    // usableSize is the usable width and height in pixels. On API 30 and later,
                    // system bar and cutout insets are subtracted from the maximum window bounds,
                    // so bounds of 2400x1080 with 80px left and right insets give 2240x1080.
                    val usableSize = android.os.Build.VERSION.SDK_INT.let { sdk ->
                        if (sdk >= 30) {
                        val windowMetrics = windowManager.maximumWindowMetrics
                        val insets = windowMetrics.windowInsets.getInsetsIgnoringVisibility(
                            android.view.WindowInsets.Type.systemBars() or
                                android.view.WindowInsets.Type.displayCutout()
                        )
                        (windowMetrics.bounds.width() - insets.left - insets.right) to
                            (windowMetrics.bounds.height() - insets.top - insets.bottom)
                        } else {
                            // Before API 30 the full real display size is used, with no insets
                            // subtracted.
                            val realMetrics = android.util.DisplayMetrics()
                            @Suppress("DEPRECATION")
                            windowManager.defaultDisplay.getRealMetrics(realMetrics)
                            realMetrics.widthPixels to realMetrics.heightPixels
                        }
                    }
                    // StartUiGeometry.fit turns those pixels and the screen density into the width
                    // and height applied to the window below.
                    val size = StartUiGeometry.fit(usableSize.first, usableSize.second, metrics.density)
                    window.setGravity(Gravity.CENTER)
                    window.setLayout(size.first, size.second)
                } else window.setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT
                )
            }
            // Each assignment to appScreen recomposes this block and replaces the whole screen.
            when (appScreen) {
                AppScreen.CHECKING_LICENSE -> LicenseCheckingScreen()
                AppScreen.LICENSE -> LicenseScreen(
                    isLoading = licenseLoading,
                    errorMessage = licenseMessage,
                    onActivate = ::activateLicense,
                    onClose = { finish() }
                )
                AppScreen.START -> StartupScreen(
                    expiresAt = licenseManager.savedExpiresAt(),
                    onStart = ::startMonitorApp,
                    onSetupPermissions = ::showStartupPermissions
                )
            }
            // Both dismissing and confirming set popupMessage to null, which removes the dialog on
            // the next recomposition.
            popupMessage?.let { message ->
                androidx.compose.material3.AlertDialog(
                    onDismissRequest = { popupMessage = null },
                    confirmButton = {
                        TextButton(onClick = { popupMessage = null }) { Text("ĐÃ HIỂU") }
                    },
                    title = { Text("Thông báo") },
                    text = { Text(message) },
                    containerColor = Color(0xFF17130F),
                    titleContentColor = Color(0xFFFFD27A),
                    textContentColor = Color(0xFFFFE6C0)
                )
            }
        }

        // Called before either branch; verifySavedLicense then calls beginOwner again to get the
        // token it passes to accept.
        MonitorAuthorization.beginOwner()
        // With no saved session there is nothing to verify, so the license entry screen opens
        // directly.
        if (licenseManager.hasSavedSession()) {
            verifySavedLicense(E4VerifyOrigin.STARTUP)
        } else {
            E4Diagnostics.navigation(
                e4Activity,
                appScreen.ordinal,
                AppScreen.LICENSE.ordinal,
                E4Reason.NO_SAVED_SESSION
            )
            appScreen = AppScreen.LICENSE
        }
    }

    /**
     * Shows the checking screen, then runs verifySavedSession on a new thread inside an
     * E4Diagnostics context and posts the result back to the UI thread. Any exception is turned
     * into a NETWORK_ERROR result that carries the exception message, or the class name when the
     * message is null.
     */
    private fun verifySavedLicense(origin: E4VerifyOrigin = E4VerifyOrigin.OTHER) {
        val authorization = MonitorAuthorization.beginOwner()
        val attempt = E4Diagnostics.activityId()
        E4Diagnostics.uiVerify(start = true, origin = origin, id = e4Activity, callId = attempt)
        E4Diagnostics.navigation(
            e4Activity,
            appScreen.ordinal,
            AppScreen.CHECKING_LICENSE.ordinal,
            E4Reason.VERIFY_BEGIN
        )
        appScreen = AppScreen.CHECKING_LICENSE
        Thread {
            val result = try {
                E4Diagnostics.context(attempt, origin) { licenseManager.verifySavedSession() }
            } catch (e: Exception) {
                Log.e(TAG, "License verification failed", e)
                val error = LicenseResult(
                    ok = false,
                    message = "Không thể kết nối đến máy chủ bản quyền.\nChi tiết: " + (e.localizedMessage ?: e.javaClass.simpleName),
                    errorCode = "NETWORK_ERROR"
                )
                E4Diagnostics.uiVerify(start = false, origin = origin, id = e4Activity, result = error, callId = attempt)
                runOnUiThread { acceptSavedLicenseResult(authorization, error) }
                // Returning here stops the success path below from posting a second result for the
                // same attempt.
                return@Thread
            }
            E4Diagnostics.uiVerify(start = false, origin = origin, id = e4Activity, result = result, callId = attempt)
            runOnUiThread { acceptSavedLicenseResult(authorization, result) }
        }.start()
    }

    /**
     * Drops the result if the activity is finishing or destroyed, or if accept rejects the token.
     * On success it clears both messages, moves to START and refreshes permissions. On failure
     * with a saved session, httpStatus 429 gives START, while an errorCode such as EXPIRED that is
     * not listed gives LICENSE; with no saved session it always gives LICENSE. In every failure
     * case the formatted error is shown as a popup.
     */
    private fun acceptSavedLicenseResult(authorization: E2Authorization, result: LicenseResult) {
        if (isDestroyed || isFinishing || !MonitorAuthorization.accept(authorization, result)) return
        if (result.ok) {
            licenseMessage = null
            popupMessage = null
            E4Diagnostics.navigation(
                e4Activity,
                appScreen.ordinal,
                AppScreen.START.ordinal,
                E4Reason.LICENSE_RESULT_OK
            )
            appScreen = AppScreen.START
            refreshStartupPermissions()
        } else {
            E4Diagnostics.navigation(
                e4Activity,
                appScreen.ordinal,
                AppScreen.LICENSE.ordinal,
                E4Reason.LICENSE_RESULT_FAILED
            )
            appScreen = if (licenseManager.hasSavedSession()) {
                when {
                    // Transient or session-level failures keep the saved key and stay on the start screen.
                    result.httpStatus == 429 || result.e2OutcomeUnknown ||
                        result.errorCode in setOf(
                            "NETWORK_UNAVAILABLE", "NETWORK_ERROR", "INVALID_RESPONSE",
                            "SESSION_REVOKED", "INVALID_TOKEN", "RESULT_UNKNOWN",
                            "SESSION_CHANGED"
                        ) -> AppScreen.START
                    else -> AppScreen.LICENSE
                }
            } else {
                AppScreen.LICENSE
            }
            licenseMessage = null
            popupMessage = formatLicenseError(result)
        }
    }

    /**
     * Ignores taps while an activation is already running. The key is sent with a fresh owner
     * token on a background thread, and exceptions become NETWORK_ERROR results. Back on the UI
     * thread, licenseLoading is cleared before accept is consulted, so the button is freed even
     * when the result is discarded. Screen choice and popup follow the same rules as
     * acceptSavedLicenseResult.
     */
    private fun activateLicense(key: String) {
        if (licenseLoading) return
        val authorization = MonitorAuthorization.beginOwner()
        licenseLoading = true
        licenseMessage = "Đang kiểm tra key bản quyền..."
        Thread {
            val result = try {
                licenseManager.activate(key, authorization)
            } catch (e: Exception) {
                Log.e(TAG, "License activation failed", e)
                LicenseResult(false, "Không thể kết nối đến máy chủ bản quyền.\nChi tiết: " + (e.localizedMessage ?: e.javaClass.simpleName), errorCode = "NETWORK_ERROR")
            }
            runOnUiThread {
                if (isDestroyed || isFinishing) return@runOnUiThread
                licenseLoading = false
                if (MonitorAuthorization.accept(authorization, result)) {
                    if (result.ok) {
                        licenseMessage = null
                        popupMessage = null
                        E4Diagnostics.navigation(
                            e4Activity,
                            appScreen.ordinal,
                            AppScreen.START.ordinal,
                            E4Reason.LICENSE_RESULT_OK
                        )
                        appScreen = AppScreen.START
                        refreshStartupPermissions()
                    } else {
                        E4Diagnostics.navigation(
                            e4Activity,
                            appScreen.ordinal,
                            AppScreen.LICENSE.ordinal,
                            E4Reason.LICENSE_RESULT_FAILED
                        )
                        appScreen = if (licenseManager.hasSavedSession()) {
                            when {
                                // Transient or session-level failures keep the saved key and stay on the start screen.
                                result.httpStatus == 429 || result.e2OutcomeUnknown ||
                                    result.errorCode in setOf(
                                        "NETWORK_UNAVAILABLE", "NETWORK_ERROR", "INVALID_RESPONSE",
                                        "SESSION_REVOKED", "INVALID_TOKEN", "RESULT_UNKNOWN",
                                        "SESSION_CHANGED"
                                    ) -> AppScreen.START
                                else -> AppScreen.LICENSE
                            }
                        } else {
                            AppScreen.LICENSE
                        }
                        licenseMessage = null
                        popupMessage = formatLicenseError(result)
                    }
                }
            }
        }.start()
    }


    /**
     * For HTTP 429 the text says the saved key is kept and adds a wait hint; with
     * retryAfterSeconds 30 the hint names 30 seconds, and with no value a generic wait line is
     * used. Other results use the trimmed message, or a default when it is blank, followed by any
     * code or status lines that the message does not already contain.
     */
    private fun formatLicenseError(result: LicenseResult): String { return if (result.httpStatus == 429) {
        val wait = result.retryAfterSeconds?.let { "Chờ khoảng $it giây rồi nhấn START một lần." }
            ?: "Vui lòng chờ rồi thử lại một lần."
        "Máy chủ đang giới hạn xác minh. Key đã lưu được giữ nguyên. $wait"
        } else {
        val message = result.message.trim().ifBlank { "Không thể xử lý yêu cầu bản quyền." }
        // For example, message "Key expired" with errorCode EXPIRED and httpStatus 403 gives the
        // message, a blank line, then an error-code line for EXPIRED and an HTTP line for 403.
        val details = buildList {
            result.errorCode?.takeIf { it.isNotBlank() }?.let { code ->
                if (!message.contains(code, ignoreCase = true)) add("Mã lỗi: $code")
            }
            // A status of zero or below counts as absent. The duplicate check looks for "HTTP 403"
            // with a space, while the added line uses a colon.
            result.httpStatus?.takeIf { it > 0 }?.let { status ->
                if (!message.contains("HTTP $status", ignoreCase = true)) add("HTTP: $status")
            }
        }
        if (details.isEmpty()) message else "$message\n\n${details.joinToString("\n")}"
        }
    }

    override fun onStart() {
        super.onStart()
        E4Diagnostics.activity(e4Activity, E4ActivityStage.START)
    }

    override fun onStop() {
        // isChangingConfigurations is logged with the stop, so a stop caused by a configuration
        // change is marked.
        E4Diagnostics.activity(e4Activity, E4ActivityStage.STOP, isChangingConfigurations)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        E4Diagnostics.activity(e4Activity, E4ActivityStage.RESUME)
        foreground = true
        // Permissions are re-read on every resume, since the user may be coming back from
        // Settings; when they are not ready, a live overlay gets captureLost with a message.
        // Back from the accessibility follow-up with the service connected, the start goes on once.
        val permissions = refreshStartupPermissions()
        if (accessibilityGate.claim(foreground, MonitorAuthorization.canStart(), permissions.accessibilityEnabled, permissions.accessibilityConnected)) {
            startMonitorApp()
        } else if (!permissions.ready) {
            OverlayService.activeInstance?.captureLost("Quyền AutoBoss chưa sẵn sàng. Hãy kiểm tra Thiết lập quyền.")
        }
    }

    override fun onPause() {
        E4Diagnostics.activity(e4Activity, E4ActivityStage.PAUSE)
        foreground = false
        // The permission dialog does not survive a pause; the next showStartupPermissions call
        // builds a new one.
        startupDialog?.dismiss()
        startupDialog = null
        super.onPause()
    }

    override fun onDestroy() {
        E4Diagnostics.activity(e4Activity, E4ActivityStage.DESTROY, isChangingConfigurations)
        e4Snapshot?.close()
        e4Snapshot = null
        startupDialog?.dismiss()
        startupDialog = null
        // The working-profile session is ended only on a real exit: not on a configuration change,
        // not during the hand-off to OverlayService while requestingSession is set, and not while
        // an overlay instance is live.
        if (isFinishing && !isChangingConfigurations && !requestingSession &&
            OverlayService.activeInstance == null
        ) {
            WorkingProfileSession.state.requestEnd()
        }
        super.onDestroy()
    }

    /**
     * Reads all three permission facts fresh on each call, stores them in permissionState and
     * returns them; accessibilityConnected is true only while GestureService.instance is non-null.
     */
    private fun refreshStartupPermissions(): StartupPermissions {
        return StartupPermissions(
            overlay = Settings.canDrawOverlays(this),
            accessibilityEnabled = AccessibilityStatus.enabled(this),
            accessibilityConnected = GestureService.instance != null
        ).also { permissionState = it }
    }

    /**
     * When everything is ready, a toast says so and no dialog opens. Otherwise any earlier dialog
     * is dismissed before a new one lists the missing permissions.
     */
    private fun showStartupPermissions() {
        if (!foreground || isDestroyed || isFinishing) return
        val permissions = refreshStartupPermissions()
        if (permissions.ready) {
            Toast.makeText(this, "Đã đủ quyền. Nhấn KHỞI ĐỘNG để mở điều khiển.", Toast.LENGTH_SHORT).show()
            return
        }

        startupDialog?.dismiss()
        val builder = AlertDialog.Builder(this)
            .setTitle("Thiết lập quyền AutoBoss")
            .setMessage(permissions.description() + "\n\nCấp quyền trong Cài đặt, sau đó trở lại AutoBoss và nhấn KHỞI ĐỘNG. Không tự chạy detector.")
            .setNegativeButton("ĐỂ SAU", null)
        // AlertDialog has a single positive slot. When overlay is missing, the overlay button
        // takes it and accessibility moves to the neutral button; with overlay granted,
        // accessibility takes the positive slot.
        if (!permissions.overlay) {
            builder.setPositiveButton("CÀI ĐẶT OVERLAY") { _, _ -> openStartupSettings(true) }
        }
        if (!permissions.accessibilityEnabled || !permissions.accessibilityConnected) {
            if (permissions.overlay) builder.setPositiveButton("HỖ TRỢ TIẾP CẬN") { _, _ -> showAccessibilityFollowUp(permissions) }
            else builder.setNeutralButton("HỖ TRỢ TIẾP CẬN") { _, _ -> showAccessibilityFollowUp(permissions) }
        }
        startupDialog = builder.create().also { it.show() }
    }

    /** The accessibility guidance before Settings; the gate lets the start go on when the user comes back connected. */
    private fun showAccessibilityFollowUp(permissions: StartupPermissions) {
        if (!foreground || isDestroyed || isFinishing) return
        val status = if (permissions.accessibilityEnabled) "Trạng thái: đã bật, đang chờ kết nối" else "Trạng thái: chưa bật"
        startupDialog = StartupAccessibilityDialog.create(this, status,
            settings = { startupDialog?.dismiss(); accessibilityGate.begin(); openStartupSettings(false) },
            cancel = { accessibilityGate.cancel() }).also { it.show() }
    }

    /**
     * Overlay opens this package's overlay-permission page; otherwise the system accessibility
     * list opens. A RuntimeException, which includes ActivityNotFoundException, shows a long toast
     * instead of crashing.
     */
    private fun openStartupSettings(overlay: Boolean) {
        if (!foreground || isDestroyed || isFinishing) return
        val intent = if (overlay) {
            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
        } else {
            Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
        }
        try {
            startActivity(intent)
        } catch (_: RuntimeException) {
            Toast.makeText(this, "Không mở được Cài đặt. Hãy mở quyền AutoBoss trong Cài đặt Android.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Runs only on START, when no session request is pending and the activity is in front. If the
     * authorization gate fails, the user is sent back through verification instead of starting.
     * Missing permissions open the dialog, and tryLaunch can still refuse before services start.
     */
    private fun startMonitorApp() {
        if (appScreen != AppScreen.START || requestingSession || !foreground) return
        if (!E4Diagnostics.gate(MonitorAuthorization.canStart())) {
            verifySavedLicense(E4VerifyOrigin.START_BUTTON)
            return
        }
        val permissions = refreshStartupPermissions()
        if (!permissions.ready) { showStartupPermissions(); return }
        if (!permissionFlow.tryLaunch(foreground, MonitorAuthorization.canStart(), permissions)) return

        startMonitorServices()
    }

    /**
     * Rechecks foreground, permissions and authorization, and each refusal calls failed() on
     * permissionFlow before redirecting. requestingSession is set before the service start, so the
     * onDestroy that follows finishAndRemoveTask keeps the session. If the start throws, the flag
     * is cleared, the flow is marked failed, and an error dialog is shown.
     */
    private fun startMonitorServices() {
        if (requestingSession) return
        if (!foreground || !refreshStartupPermissions().ready) {
            permissionFlow.failed()
            accessibilityGate.retryAfterFailure()
            showStartupPermissions()
            return
        }
        if (!E4Diagnostics.gate(MonitorAuthorization.canStart())) {
            permissionFlow.failed()
            accessibilityGate.retryAfterFailure()
            verifySavedLicense(E4VerifyOrigin.START_BUTTON)
            return
        }
        requestingSession = true
        try {
            ContextCompat.startForegroundService(this, Intent(this, OverlayService::class.java))
            finishAndRemoveTask()
        } catch (_: RuntimeException) {
            requestingSession = false
            permissionFlow.failed()
            accessibilityGate.retryAfterFailure()
            val dialog = AlertDialog.Builder(this)
                .setTitle("Không khởi động được Auto Boss")
                .setMessage("Foreground overlay service chưa sẵn sàng. Hãy kiểm tra quyền và thử lại.")
                .setPositiveButton("ĐÃ HIỂU", null)
                .create()
            // The message color is set in the show listener, once the dialog's message view has
            // been created, and turns the text red.
            dialog.setOnShowListener {
                dialog.findViewById<TextView>(android.R.id.message)?.setTextColor(android.graphics.Color.RED)
            }
            dialog.show()
        }
    }

    companion object { private const val TAG = "NPC_CAPTURE" }
}

/**
 * Shown while the license check is pending, with the spinner centered on the same background color
 * that StartupScreen uses.
 */
@Composable
internal fun LicenseCheckingScreen() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF090909)),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(color = Color(0xFFFFD27A))
    }
}

@Composable
internal fun StartupScreen(
    expiresAt: String?,
    onStart: () -> Unit,
    onSetupPermissions: () -> Unit,
) {
    // When StartupPreview returns true, the function returns at once and nothing below is
    // composed, including the minute timer.
    if (StartupPreview(expiresAt, onStart, onSetupPermissions)) return

    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // Keyed on expiresAt, so a new expiry string restarts the loop, and the loop ends when the
    // screen leaves composition. Each write to now triggers recomposition, which refreshes both
    // the remaining time and the canStart check, at most a minute late.
    LaunchedEffect(expiresAt) {
        while (true) {
            now = System.currentTimeMillis()
            delay(60_000)
        }
    }
    // Parsed only when expiresAt changes. A null result, from a blank or unparseable string,
    // leaves remainingMillis null too; otherwise the remaining time is clamped at zero so a past
    // expiry never gives negative time.
    val expiryMillis = remember(expiresAt) { parseExpiryMillis(expiresAt) }
    val remainingMillis = expiryMillis?.let { (it - now).coerceAtLeast(0L) }
    val remaining = StartUiGeometry.remaining(remainingMillis)
    val licenseAccepted = MonitorAuthorization.canStart(now)
    // Floored at 0.1 so the font-size divisions below can never divide by zero.
    val fontScale = LocalDensity.current.fontScale.coerceAtLeast(0.1f)

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF090909)),
        contentAlignment = Alignment.Center,
    ) {
        // Largest 2:3 box that fits. On a 400×800 dp screen, min(400, 533.3) gives 400×600; on a
        // 600×600 dp screen, min(600, 400) also gives 400×600.
        val designWidth = minOf(maxWidth, maxHeight / 1.5f)
        val designHeight = designWidth * 1.5f
        Box(
            modifier = Modifier
                .width(designWidth)
                .height(designHeight),
            contentAlignment = Alignment.TopStart,
        ) {
            Image(
                painter = painterResource(R.drawable.auto_boss_start_background),
                contentDescription = "Auto Boss V2",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
            // Status label area. Its offset and size are fractions of the design box, so it stays
            // over the same spot of the image at any screen size.
            Box(
                modifier = Modifier
                    .offset(
                        x = designWidth * 0.35f,
                        y = designHeight * 0.5358073f,
                    )
                    .width(designWidth * 0.35f)
                    .height(designHeight * 0.041015625f),
                contentAlignment = Alignment.Center,
            ) {
                    // Font size follows the design width and is divided by fontScale to cancel the
                    // user's text scaling. At width 400 dp and fontScale 1.2, 400×0.045=18 becomes
                    // 15 sp, which renders at 18 dp, the same as at scale 1.0.
                    Text(
                        text = if (licenseAccepted) {
                            "● Đang hoạt động"
                        } else {
                            "● Chưa xác minh"
                        },
                        color = if (licenseAccepted) Color(0xFF14632B) else Color(0xFF850F0F),
                        fontSize = (designWidth.value * 0.045f / fontScale).sp,
                        fontStyle = FontStyle.Italic,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Serif,
                        maxLines = 1,
                    )
                }
            Box(
                modifier = Modifier
                    .offset(
                        x = designWidth * 0.285f,
                        y = designHeight * 0.6438802f,
                    )
                    .width(designWidth * 0.43f)
                    .height(designHeight * 0.048177082f),
                contentAlignment = Alignment.Center,
            ) {
                // Shows the text that StartUiGeometry.remaining built from remainingMillis, scaled
                // the same way as the status label.
                Text(
                    remaining,
                    color = Color(0xFFFFE6A1),
                    fontSize = (designWidth.value * 0.035f / fontScale).sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                )
            }
            // Full-width strip painted in the screen background color over the lower part of the
            // image, where the action controls sit.
            Box(
                modifier = Modifier
                    .offset(y = designHeight * 0.70963544f)
                    .width(designWidth)
                    .height(designHeight * 0.14973958f)
                    .background(Color(0xFF090909)),
                contentAlignment = Alignment.Center,
            ) {
                StartupActions(
                    licenseAccepted,
                    true,
                    onSetupPermissions,
                    onStart,
                    Modifier.width(designWidth),
                )
            }
        }
    }
}

/**
 * Returns epoch milliseconds, or null when the input is null, blank or matches none of the
 * patterns.
 */
private fun parseExpiryMillis(value: String?): Long? {
    if (value.isNullOrBlank()) return null
    // Tried in order. The X patterns accept an ISO 8601 zone such as Z or +07:00, while the quoted
    // 'Z' patterns take Z as a literal and rely on the UTC zone set below. Inputs with and without
    // milliseconds each have a pattern.
    val formats = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSX",
        "yyyy-MM-dd'T'HH:mm:ssX",
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
    )
    // firstNotNullOfOrNull stops at the first pattern that yields a time.
    return formats.firstNotNullOfOrNull { pattern ->
        try {
            val position = ParsePosition(0)
            // Only accept a pattern that consumes the whole input.
            SimpleDateFormat(pattern, Locale.US).apply {
                // Non-lenient parsing rejects out-of-range fields such as month 13 instead of
                // rolling them over.
                isLenient = false
                timeZone = TimeZone.getTimeZone("UTC")
            }.parse(value, position)?.takeIf { position.index == value.length }?.time
        } catch (e: Exception) {
            // Any exception only skips this pattern, so the next one is still tried.
            null
        }
    }
}
