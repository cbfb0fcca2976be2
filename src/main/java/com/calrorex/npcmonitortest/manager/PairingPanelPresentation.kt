/*
 * Turns one snapshot of pairing state (PanelInput) into what the panel should show (PanelView),
 * using pure functions that keep no state of their own. pairingPanelView first builds a base view.
 * An open confirmation takes priority; otherwise the link mode decides, and for unlinked or
 * revoked modes the pending session's server state also counts. A busy or error flag then
 * overrides parts of that base view. mayConfirm checks the two confirm actions against the same
 * input, compactPairingError shortens error categories into messages, and the last helpers size
 * the panel and format the code.
 */
package com.calrorex.npcmonitortest.manager

/**
 * A null mode means the link state has not been read; confirm is the action waiting for
 * confirmation or null, and a null errorCategory is treated as STATE_UNKNOWN.
 */
internal data class PanelInput(
    val mode: LinkMode?,
    val pending: Boolean,
    val tag: Boolean,
    val serverState: String,
    val busy: Boolean,
    val confirm: PanelAction?,
    val error: Boolean,
    val errorCategory: String?,
    val code: Boolean,
    val codeVerifiedValid: Boolean,
)

/**
 * The defaults give a view with no action, no code and no delete button; glyph uses the same names
 * as PairingPanelGlyph.kind.
 */
internal data class PanelView(
    val status: String,
    val action: PanelAction? = null,
    val actionLabel: String? = null,
    val showCode: Boolean = false,
    val showDelete: Boolean = false,
    val secondaryAction: PanelAction? = null,
    val showWarmupProgress: Boolean = false,
    val consequence: String? = null,
    val confirmationTitle: String? = null,
    val glyph: String = "LINK",
    val compactHeight: Boolean = false,
)

internal fun pairingPanelView(input: PanelInput): PanelView {
    val primary = when {
        // Confirmations are checked before the mode, so an open UNLINK confirmation still shows
        // after the mode changes; mayConfirm is what checks the mode.
        input.confirm == PanelAction.UNLINK -> PanelView(
            "Hủy liên kết nguồn này?",
            PanelAction.CONFIRM_UNLINK,
            "Xác nhận hủy",
            showDelete = true,
            showWarmupProgress = true,
        )
        input.confirm == PanelAction.CANCEL -> PanelView(
            "Hủy phiên chưa hoàn tất?",
            PanelAction.CONFIRM_CANCEL,
            "Xác nhận hủy",
            showWarmupProgress = true,
        )
        else -> when (input.mode) {
            null -> PanelView("Chưa đọc được liên kết", PanelAction.READ, "Kiểm tra", glyph = "LINK")
            // When linked, the status is empty and there is no primary action; unlinking is
            // offered only as a secondary action.
            LinkMode.LINKED -> PanelView("", showDelete = true, secondaryAction = PanelAction.UNLINK, consequence = "Đã liên kết", glyph = "LINKED")
            LinkMode.UNLINK_PENDING -> PanelView("Đã dừng gửi · đang chờ hủy", showDelete = true, secondaryAction = PanelAction.UNLINK)
            LinkMode.CLAIMING, LinkMode.WAITING -> PanelView("Cần kiểm tra liên kết", PanelAction.READ, "Kiểm tra")
            LinkMode.UNLINKED, LinkMode.REVOKED -> when {
                // With no pending session, the only offer is to create a code.
                !input.pending -> PanelView("", PanelAction.CREATE, "Tạo mã", consequence = "Kết nối với Manager", confirmationTitle = "Tạo mã để thêm thiết bị này.", glyph = "LINK")
                // Completing is offered only when tag is set and the server reports CLAIMED or
                // LINKED; any other pending state falls through to the cases below.
                input.tag && input.serverState in setOf("CLAIMED", "LINKED") -> PanelView(
                    "Đối chiếu tài khoản rồi hoàn tất",
                    PanelAction.COMPLETE,
                    "Hoàn tất",
                    showCode = input.code,
                    secondaryAction = PanelAction.CANCEL,
                )
                // An expired or cancelled session leaves only CANCEL.
                input.serverState in setOf("EXPIRED", "CANCELLED") -> PanelView("Phiên không còn hiệu lực", secondaryAction = PanelAction.CANCEL)
                else -> PanelView(
                    "Chờ xác nhận trên Manager",
                    if (input.code) PanelAction.STATUS else PanelAction.CREATE,
                    if (input.code) "Kiểm tra" else "Nhận lại mã",
                    showCode = input.code,
                    secondaryAction = PanelAction.CANCEL,
                )
            }
        }
    }
    /**
     * Busy wins over error: with both set, the status becomes the processing text, the base action
     * stays and the secondary action is removed; mayConfirm refuses every action while busy.
     */
    if (input.busy) return primary.copy(status = "Đang xử lý…", secondaryAction = null, compactHeight = true)
    if (input.error) {
        // A retry is offered only for NETWORK or SERVER_ERROR with a pending session, a code, an
        // unlinked or revoked mode and a live server state; for example, NETWORK with EXPIRED
        // gives no action.
        val retryable =
            input.errorCategory in setOf("NETWORK", "SERVER_ERROR") &&
                input.pending &&
                input.code &&
                input.mode in setOf(LinkMode.UNLINKED, LinkMode.REVOKED) &&
                input.serverState !in setOf("EXPIRED", "CANCELLED")
        // Consequence and title are cleared to empty strings, the glyph becomes NONE, and the code
        // stays visible only if the base view showed it and codeVerifiedValid is true.
        return primary.copy(
            status = compactPairingError(input.errorCategory ?: "STATE_UNKNOWN"),
            action = if (retryable) PanelAction.STATUS else null,
            actionLabel = if (retryable) "Kiểm tra lại" else "",
            showCode = primary.showCode && input.codeVerifiedValid,
            consequence = "",
            confirmationTitle = "",
            glyph = "NONE",
        )
    }
    return primary
}

/** A confirmation action is allowed only while its matching confirmation is open and the mode still fits. */
internal fun mayConfirm(input: PanelInput, action: PanelAction): Boolean = !input.busy && when (action) {
    // Unlinking can be confirmed only while an UNLINK confirmation is open and the mode is still
    // LINKED or UNLINK_PENDING.
    PanelAction.CONFIRM_UNLINK -> input.confirm == PanelAction.UNLINK && input.mode in setOf(LinkMode.LINKED, LinkMode.UNLINK_PENDING)
    // Cancelling also needs a pending session in an unlinked or revoked mode.
    PanelAction.CONFIRM_CANCEL -> input.confirm == PanelAction.CANCEL && input.pending && input.mode in setOf(LinkMode.UNLINKED, LinkMode.REVOKED)
    else -> false
}

/**
 * Unknown categories, including STATE_UNKNOWN, get the generic message in the last branch.
 */
internal fun compactPairingError(category: String): String = when (category) {
    "SERVICE_CLOSED", "BACKEND_SCOPE_BLOCKED", "SERVER_ERROR" -> "Manager chưa sẵn sàng. Thử lại sau."
    "NETWORK" -> "Không kết nối được. Kiểm tra mạng."
    "ENTITLEMENT_REQUIRED" -> "Kiểm tra quyền trong Manager."
    "DEVICE_LIMIT" -> "Đã đủ số thiết bị được liên kết."
    "AUTH_REJECTED" -> "Liên kết không còn quyền truy cập."
    "CANCELLED" -> "Chưa xác nhận được kết quả."
    "UNLINK_PENDING" -> "Đang chờ xác nhận hủy liên kết."
    "EDIT_NOT_AVAILABLE" -> "PAUSE hoặc STOP AutoBoss trước thao tác."
    "IDENTITY_UNCONFIRMED" -> "Thông tin đối chiếu chưa khớp."
    "CONFIG_MISMATCH", "ENDPOINT_MISMATCH" -> "Kết nối Manager chưa đúng cấu hình."
    "RATE_LIMITED" -> "Yêu cầu quá nhanh. Vui lòng chờ."
    "SESSION_UNAVAILABLE" -> "Phiên không còn hiệu lực."
    "STORAGE_UNCONFIRMED" -> "Chưa lưu được. Giữ nguyên phiên."
    "INSTALLATION_IN_USE", "ALREADY_LINKED", "PAIRING_PENDING" -> "Đã có liên kết hoặc phiên đang chờ."
    else -> "Chưa hoàn tất. Giữ nguyên phiên."
}

/** 320dp scaled by the font scale (clamped to 1..1.4), never more than the available height (at least 1). */
internal fun stablePanelHeightDp(availableDp: Int, fontScale: Float): Int {
    // A font scale of 1.2 gives 384; 0.8 is clamped to 1 and gives 320; 2.0 is clamped to 1.4 and
    // gives 448.
    val reserved = (320f * fontScale.coerceIn(1f, 1.4f)).toInt()
    // An available height of 300 gives 300, and 0 or less gives 1.
    return minOf(availableDp.coerceAtLeast(1), reserved)
}

/**
 * Splits the code into groups of four, so "ABCD1234XY" becomes "ABCD 1234 XY" and an empty code
 * stays empty.
 */
internal fun pairingCodeForDisplay(raw: String): String = raw.chunked(4).joinToString(" ")
/**
 * The clipboard gets the code without the display spaces.
 */
internal fun pairingCodeForClipboard(raw: String): String = raw
