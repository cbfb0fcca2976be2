/*
 * Reports whether GestureService is enabled in the system accessibility settings and, for ready,
 * whether its instance is also set.
 */
package com.calrorex.npcmonitortest

import android.content.ComponentName
import android.content.Context
import android.provider.Settings

object AccessibilityStatus {
    fun enabled(context: Context): Boolean {
        val services = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ).orEmpty()
        // The setting lists flattened component names separated by colons; a missing value becomes
        // empty and matches nothing.
        return services.split(':').any {
            ComponentName.unflattenFromString(it) ==
                ComponentName(context, GestureService::class.java)
        }
    }

    fun ready(context: Context): Boolean =
        enabled(context) && GestureService.instance != null
}
