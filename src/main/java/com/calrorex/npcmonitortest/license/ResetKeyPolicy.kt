/*
 * Turns a reset result into a Vietnamese message for the user. The unknown-outcome flag is checked
 * first, so it wins over any error code. After that, error codes are matched exactly, and any
 * other code, including a null error, gets a generic message.
 */
package com.calrorex.npcmonitortest.license

/**
 * When the outcome is unknown, the user is told to retry the same request and not start a new one.
 */
fun resetMessage(result:ResetKeyResult):String=when{result.outcomeUnknown->"Chưa nhận được kết quả chắc chắn. Thử lại cùng yêu cầu để kiểm tra; không tạo yêu cầu mới."
result.error=="LOCAL_REQUEST_STORE_FAILED"->"Không lưu được mã yêu cầu an toàn. Chưa gửi yêu cầu mới; vui lòng kiểm tra dung lượng và thử lại."
result.error=="RESET_REQUEST_CONFLICT"->"Mã yêu cầu thuộc một lần reset khác. Chọn THỬ LẠI để bắt đầu yêu cầu mới với thông tin hiện tại."
result.error=="RESET_LIMIT_REACHED"->"Key đã dùng hết 2 lượt reset trong cửa sổ 30 ngày liên tục. Vui lòng chờ lượt tiếp theo."
result.error=="RESET_RATE_LIMITED"->"Có quá nhiều yêu cầu. Vui lòng chờ ít nhất 15 phút rồi thử lại hoặc liên hệ quản trị viên."
result.error=="RECOVERY_SERVICE_UNAVAILABLE"->"Chức năng Reset Key chưa được mở cho môi trường này. Vui lòng liên hệ quản trị viên."
result.error=="INVALID_RECOVERY_CODE"->"Mật mã phải gồm đúng 6 ký tự trong bộ ABCDEFGHJKLMNPQRSTUVWXYZ23456789."
result.error=="INVALID_LICENSE_KEY"->"Vui lòng nhập License Key."
else->"Không thể reset với thông tin đã cung cấp. Hãy kiểm tra key và mật mã; key cũ không có mật mã cần liên hệ quản trị viên."}
