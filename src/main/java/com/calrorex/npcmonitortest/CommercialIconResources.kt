/*
 * Returns a drawable name as a string, leaving resource lookup to the caller; only a commercial
 * release with one exact package name selects the portrait mark.
 */
package com.calrorex.npcmonitortest

object CommercialIconResources {
    /**
     * Name of the drawable for the floating toggle; the commercial v11 release uses the portrait mark.
     */
    fun floatingName(packageName: String, commercialRelease: Boolean): String =
        when {
            commercialRelease && packageName == "com.example.npcmonitortest.v11" ->
                "commercial_portrait_mark"
            else -> "auto_boss_logo_cutout"
        }
}
