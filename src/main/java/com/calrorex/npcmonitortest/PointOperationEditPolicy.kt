/*
 * What a point does when the run reaches it, in the order of the point dialog's operation spinner:
 * a plain click, a click followed by typed text, or a click followed by a password. kind is the
 * PointTextSecureStore record the operation keeps (none for a click).
 */
package com.calrorex.npcmonitortest

object PointOperationEditPolicy {
    enum class Operation(val label: String, val kind: PointTextSecureStore.Kind?) {
        CLICK("Chạm", null),
        TEXT("Chạm + nhập chữ", PointTextSecureStore.Kind.TEXT),
        PASSWORD("Chạm + mật khẩu", PointTextSecureStore.Kind.PASSWORD),
    }
}
