/*
 * Turns pairing failures into a diagnostic that holds a fixed-vocabulary tag for logs and a
 * user-facing message. Transport exceptions go through from and HTTP error replies through http.
 * Both end in create, which limits every field to allowed values before choosing the message.
 * Because of that, no raw server text reaches the result. pairingStep wraps a pairing phase so
 * that every exception leaving it is a PairingUserFailure tagged with that phase.
 */
package com.calrorex.npcmonitortest.manager

import com.calrorex.npcmonitortest.manager.transport.ManagerCallFailure
import com.calrorex.npcmonitortest.manager.transport.ManagerFault

data class PairingDiagnostic(val operation: String, val category: String, val httpStatus: Int?, val message: String, val phase: String = "STATE") {
    /**
     * Joins the fields with slashes and adds the status only when it is present, so operation
     * STATUS, phase RESPONSE, category RATE_LIMITED and status 429 give
     * "STATUS/RESPONSE/RATE_LIMITED/HTTP429". A null status leaves the tag at three parts.
     */
    val safeTag: String get() = "$operation/$phase/$category${httpStatus?.let { "/HTTP$it" }.orEmpty()}"
    companion object {
        /**
         * Each input falls back to a default when it is outside its allowed set. An operation of
         * "DELETE" becomes LOCAL and a lowercase category such as "network" fails the pattern and
         * becomes STATE_UNKNOWN. A status of 700 is dropped to null. The message is picked by
         * category, and any category without its own entry gets the generic else text.
         */
        fun create(op: String, category: String, status: Int? = null, phase: String = "STATE") = PairingDiagnostic(
            operation = op.takeIf { it in setOf("CREATE","STATUS","COMPLETE","CANCEL","LOCAL") } ?: "LOCAL",
            category = category.takeIf { it.matches(Regex("[A-Z_]{1,40}")) } ?: "STATE_UNKNOWN",
            httpStatus = status?.takeIf { it in 100..599 },
            phase = phase.takeIf { it in setOf("STATE","GUARD","CONFIG","LIFECYCLE","REQUEST","RESPONSE","IDENTITY","LOCAL_READ","LOCAL_WRITE","COMMIT") } ?: "STATE",
            message = when (category) {
                "NETWORK" -> "Không kết nối được máy chủ Manager. Giữ nguyên phiên và kiểm tra mạng."
                "RATE_LIMITED" -> "Máy chủ đang giới hạn yêu cầu. Chưa gửi lại hoặc tạo mã mới."
                "SERVER_ERROR" -> "Máy chủ Manager chưa xử lý được yêu cầu. Giữ nguyên phiên và báo hỗ trợ."
                "SERVICE_CLOSED" -> "Dịch vụ Manager đang tạm dừng. Chưa tạo lại phiên."
                "REQUEST_REJECTED" -> "Yêu cầu liên kết bị từ chối. Giữ nguyên phiên và báo mã hỗ trợ."
                "RESPONSE_INVALID" -> "Phản hồi Manager không đúng định dạng. Dừng thao tác và báo hỗ trợ."
                "AUTH_REJECTED" -> "Thông tin xác thực liên kết chưa hợp lệ hoặc đã bị thu hồi. Kiểm tra trạng thái trên Manager."
                "ENTITLEMENT_REQUIRED" -> "Quyền Manager chưa được xác minh hoặc đã hết hạn. Kiểm tra Tài khoản trên Manager."
                "DEVICE_LIMIT" -> "Đã đủ số thiết bị được phép liên kết. Không tạo lại mã."
                "ENDPOINT_MISMATCH" -> "Phiên và ứng dụng đang dùng khác máy chủ Manager. Kiểm tra thông tin phiên bản."
                "CONFIG_MISMATCH" -> "Bản ứng dụng chưa bật đúng kết nối Manager. Kiểm tra thông tin phiên bản."
                "INSTALLATION_IN_USE" -> "Thiết bị đã có phiên chờ hoặc liên kết. Kiểm tra trạng thái liên kết."
                "PAIRING_PENDING" -> "Đang có phiên liên kết chờ xác nhận. Kiểm tra đúng phiên trên Manager."
                "ALREADY_LINKED" -> "Thiết bị này đã liên kết Manager. Không cần tạo mã mới."
                "UNLINK_PENDING" -> "Đang chờ xác nhận hủy liên kết. Chưa thể tạo mã mới."
                "SESSION_UNAVAILABLE" -> "Phiên liên kết đã dùng, hết hạn hoặc không còn khả dụng. Kiểm tra trạng thái phiên."
                "CANCELLED" -> "Thao tác đã dừng; chưa xác nhận kết quả từ máy chủ."
                "STORAGE_UNCONFIRMED" -> "Chưa xác nhận lưu trạng thái liên kết tại máy. Dừng thao tác; không tạo lại mã."
                "EDIT_NOT_AVAILABLE" -> "Chưa thể thay đổi liên kết lúc này. Giữ AutoBoss ở PAUSE/STOP trước khi liên kết."
                "IDENTITY_UNCONFIRMED" -> "Thông tin phiên hoặc tài khoản đối chiếu chưa khớp. Chưa hoàn tất liên kết."
                "BACKEND_SCOPE_BLOCKED" -> "Cấu hình máy chủ chưa cho phép thêm thiết bị. Giữ nguyên phiên và báo hỗ trợ."
                else -> "Trạng thái liên kết chưa hợp lệ. Kiểm tra trạng thái; không tạo lại mã."
            }
        )

        /**
         * Always yields phase STATE and no HTTP status; pairingStep overrides the phase
         * afterwards.
         */
        fun from(error: Exception, operation: String = "LOCAL"): PairingDiagnostic {
            // An already built diagnostic is returned as is, keeping its own operation and
            // ignoring the operation argument.
            if (error is PairingUserFailure) return error.diagnostic
            val managerError = error as? ManagerCallFailure
            // Anything that is not a ManagerCallFailure has a null kind here and maps to
            // STATE_UNKNOWN.
            val category = when (managerError?.kind) {
                null -> "STATE_UNKNOWN"
                ManagerFault.NETWORK -> "NETWORK"
                ManagerFault.RATE_LIMIT -> "RATE_LIMITED"
                ManagerFault.SERVER -> "SERVER_ERROR"
                ManagerFault.AUTH, ManagerFault.REVOKED -> "AUTH_REJECTED"
                ManagerFault.VERIFICATION -> "ENTITLEMENT_REQUIRED"
                ManagerFault.PARSE, ManagerFault.REDIRECT -> "RESPONSE_INVALID"
                ManagerFault.CANCELLED -> "CANCELLED"
                else -> "STATE_UNKNOWN"
            }
            return create(operation, category)
        }

        /**
         * A rawCode that is not a String is treated like an unknown code, so only the status
         * decides.
         */
        fun http(operation: String, status: Int, rawCode: Any?): PairingDiagnostic {
            val mapped = when (rawCode as? String) {
                "MANAGER_VERIFICATION_REQUIRED" -> "ENTITLEMENT_REQUIRED"
                "INSTALLATION_ALREADY_PENDING_OR_LINKED" -> "INSTALLATION_IN_USE"
                "DEVICE_LIMIT_REACHED", "PERSISTENT_SOURCE_LIMIT" -> "DEVICE_LIMIT"
                "PAIRING_UNAVAILABLE", "COMPLETION_UNAVAILABLE", "PAIRING_ALREADY_USED" -> "SESSION_UNAVAILABLE"
                "LINK_OR_CREDENTIAL_REVOKED", "UNAUTHENTICATED", "PAIRING_PROOF_REJECTED" -> "AUTH_REJECTED"
                "PAIRING_ORIGIN_MISMATCH" -> "ENDPOINT_MISMATCH"
                "PERSISTENT_ONE_DEVICE_SCOPE", "PERSISTENT_REQUEST_NOT_ALLOWED" -> "BACKEND_SCOPE_BLOCKED"
                "PERSISTENT_PAIRING_BUSY", "PERSISTENT_PENDING_SOURCE_REQUIRED" -> "PAIRING_PENDING"
                "PAIRING_STAGING_CLOSED", "PERSISTENT_STOPPING" -> "SERVICE_CLOSED"
                else -> when { status == 429 -> "RATE_LIMITED"; status == 401 || status == 403 -> "AUTH_REJECTED"
                    // The status checks run in order, so 429 is caught before the general 4xx
                    // range. An unknown code with 404 gives REQUEST_REJECTED, while 302 or 200
                    // gives RESPONSE_INVALID. A recognized code always wins over the status.
                    status >= 500 -> "SERVER_ERROR"; status in 400..499 -> "REQUEST_REJECTED"
                    else -> "RESPONSE_INVALID" }
            }
            // Out-of-range statuses are still dropped by create.
            return create(operation, mapped, status, phase = "RESPONSE")
        }
    }
}

/** Runs one pairing phase and attaches a safe phase marker before any exception crosses the boundary. */
internal inline fun <T> pairingStep(operation: String, phase: String, action: () -> T): T =
    try {
        action()
    } catch (error: Exception) {
        // Rethrown untouched so that the phase set by an inner step is kept.
        if (error is PairingUserFailure) throw error
        // A ManagerCallFailure throws straight from this branch, so category is only computed for
        // other exceptions, based on the phase.
        val category = when (error) {
            is ManagerCallFailure ->
                throw PairingUserFailure(PairingDiagnostic.from(error, operation).copy(phase = phase))
            else -> when (phase) {
                "LOCAL_READ", "LOCAL_WRITE", "COMMIT" -> "STORAGE_UNCONFIRMED"
                "IDENTITY" -> "IDENTITY_UNCONFIRMED"
                "RESPONSE" -> "RESPONSE_INVALID"
                else -> "STATE_UNKNOWN"
            }
        }
        throw PairingUserFailure(PairingDiagnostic.create(operation, category).copy(phase = phase))
    }
