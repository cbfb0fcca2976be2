/*
 * Device choice passed to request; NONE is refused with DEVICE_SELECTION_REQUIRED when no prior
 * snapshot exists.
 */
package com.calrorex.npcmonitortest.license

internal enum class Canary59Selection {
    NONE,
    OWNER_SELECTED_XIAOMI
}
