/*
 * The point dialog's text draft: null until the user types, then the text the field holds, so an
 * untouched field keeps the stored record while an edited one replaces it.
 */
package com.calrorex.npcmonitortest

class PointTextEditState {
    var text: String? = null
        private set

    fun textChanged(value: String) {
        text = value
    }
}
