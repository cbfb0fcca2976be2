/*
 * Assembles the Android commercial license adapter from a hard-coded release configuration. create
 * attaches the canary runtime even when it then returns null for an invalid config, leaving
 * callers to report unavailable(). A valid config yields an adapter whose requests pass through
 * ExpiredOnlyReceiptTransport, with device-key crypto, a pending store and a boot-relative clock.
 */
package com.calrorex.npcmonitortest.license

import android.content.Context
import android.os.SystemClock

internal object CommercialAndroidRuntime {
    val sessionLock = Any()
    @Volatile internal var e2StoreBlocked = false
    @Volatile internal var expiredStoreBlocked = false

    /**
     * Rebuilt on every call, so family and create each get a new config instance.
     */
    private fun releaseConfig(): CommercialReleaseConfig = CommercialReleaseConfig(
        origin = "https://license-api.example",
        audience = "https://license-api.example",
        keyPrefix = "ABV2-",
        approvalReference = "OWNER-AUTOBOSS-V2-FIRST-COMMERCIAL-20261027"
    )

    fun family(key: String): CommercialKeyFamily = releaseConfig().family(key)

    fun create(context: Context): CommercialLicenseAdapter? {
        CommercialCanaryRuntime.attach(context)
        val config = releaseConfig()
        if (!config.valid()) return null
        val transport = AndroidCommercialTransport(config.origin, config, true)
        val boundTransport = ExpiredOnlyReceiptTransport(transport)
        // Crypto and the pending store take the application context rather than the caller's
        // context.
        val crypto = LicenseCrypto(context.applicationContext)
        // SystemClock.elapsedRealtime counts milliseconds since boot, including sleep, and ignores
        // wall-clock changes.
        return CommercialLicenseAdapter(
            wire = boundTransport,
            keys = AndroidCommercialDeviceKeys(crypto),
            pending = AndroidCommercialPendingStore(context.applicationContext),
            audience = config.audience,
            releaseConfig = config,
            session120m = true,
            expiredOnlyV1 = true,
            elapsedClock = SystemClock::elapsedRealtime
        )
    }

    fun unavailable(): LicenseResult = LicenseResult(false, "Commercial License chưa được mở cho môi trường này.", errorCode = "COMMERCIAL_RELEASE_CONFIG_INVALID")

    fun invalid(): LicenseResult = LicenseResult(false, "Key bản quyền không hợp lệ.", errorCode = "INVALID_LICENSE_KEY")

    fun earlyRenewalLabEnabled(): Boolean = false
}
