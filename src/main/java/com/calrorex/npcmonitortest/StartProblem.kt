/*
 * Start failure reasons, which StartValidation checks in declaration order, each with the message
 * the overlay shows when it is the first problem.
 */
package com.calrorex.npcmonitortest

internal enum class StartProblem(val message: String) {
    LICENSE("Bản quyền chưa hợp lệ hoặc đã hết hạn. Không thể bật Auto Boss."),
    CONFIGURATION("Chưa có cấu hình Point. Hãy quét và lưu cấu hình trước."),
    POINTS("Danh sách Point không hợp lệ (cần 1–25 Point đúng vị trí)."),
    KEY_POINT("Point chính không hợp lệ."),
    ROI("Vùng quét không hợp lệ."),
    ORIENTATION("Hãy xoay ngang màn hình game rồi bật lại Auto Boss."),
    ACCESSIBILITY("Chưa bật quyền Hỗ trợ tiếp cận cho Auto Boss V2."),
    OVERLAY("Chưa cấp quyền hiển thị trên ứng dụng khác."),
    CAPTURE("Chưa sẵn sàng ghi màn hình."),
}
