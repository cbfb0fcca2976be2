/*
 * Guards the permission launch so only one launch runs until failed resets it.
 */
package com.calrorex.npcmonitortest

internal class StartupPermissionFlow {
    var launching = false; private set

    fun tryLaunch(foreground: Boolean, licensed: Boolean, permissions: StartupPermissions): Boolean {
        synchronized(this) {
            // The check and the set happen under one lock, so concurrent callers cannot both win.
            if (launching || !foreground || !licensed || !permissions.ready) return false
            launching = true
            return true
        }
    }

    @Synchronized fun failed() { launching = false }
}
