/*
 * Why LicenseEnforcement holds automation paused until the user explicitly continues.
 */
package com.calrorex.npcmonitortest

enum class LicensePauseReason { LICENSE_RECHECK_REQUIRED }
