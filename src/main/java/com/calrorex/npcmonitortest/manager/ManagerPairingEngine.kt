/*
 * Drives this device through pairing with a Manager server: it reads a stored link record, moves
 * it through claim, wait, link and unlink states, and publishes a view for the UI. Every state
 * change goes through repository.update with a guard, and a null result makes the step stop or
 * fall back to open. Callers pass valid(), which is checked again after each network call so a
 * stale caller makes no further writes. The field current caches the last record shown and is read
 * by cancelPending, unlinkTarget and pollDelay, so open should run first. Any exception in a
 * guarded step goes to safely, which marks the repository faulted and replaces the view.
 */
package com.calrorex.npcmonitortest.manager

import java.util.Locale
import java.util.UUID

internal class ManagerPairingEngine(
    private val repository: ManagerLinkRepository,
    private val transport: ManagerPairingTransport,
    private val elapsedMs: () -> Long,
    suppliedProcessNonce: String? = null,
) {
    /**
     * Created once per class load; stored in each pending claim so pollDelay only polls claims
     * made under the same nonce.
     */
    companion object { private val PROCESS_NONCE by lazy { UUID.randomUUID().toString() } }
    private val processNonce: String by lazy { suppliedProcessNonce ?: PROCESS_NONCE }
    @Volatile private var current: ManagerLinkRecord? = null
    /**
     * Starts with a null mode and a loading message until open or a failure replaces it.
     */
    @Volatile var view = ManagerPairingView(null, "Đang đọc liên kết Manager…"); private set

    /**
     * The four flags come only from the mode: for example, WAITING sets the second and third
     * flags, and REVOKED sets only the first.
     */
    private fun show(record: ManagerLinkRecord, message: String) {
        current = record
        view = ManagerPairingView(
            record.mode,
            message,
            record.mode in setOf(LinkMode.UNLINKED, LinkMode.REVOKED),
            record.mode == LinkMode.WAITING,
            record.mode in setOf(LinkMode.WAITING, LinkMode.CLAIMING),
            record.mode in setOf(LinkMode.LINKED, LinkMode.UNLINK_PENDING),
        )
    }

    /**
     * Also catches require failures and the addExact overflow below, so those end in markFault
     * instead of throwing to the caller.
     */
    private fun safely(action: () -> Unit) {
        try { action() } catch (_: Exception) {
            repository.markFault()
            view = ManagerPairingView(null, "Lỗi dữ liệu liên kết Manager. Đã dừng khả năng gửi; kiểm tra liên kết trong Manager.")
        }
    }

    fun open() = safely {
        val record = repository.read()
        show(record, when (record.mode) {
            LinkMode.UNLINKED -> if (transport.available) "Nhập mã 8 ký tự từ Manager." else "Liên kết Manager chưa khả dụng trong bản thử nghiệm này."
            LinkMode.CLAIMING -> "Yêu cầu cũ chưa xác minh; hủy chờ local trước khi nhập mã mới."
            LinkMode.WAITING -> "Đang chờ xác nhận trên Manager. Có thể thử hoàn tất lại cùng yêu cầu."
            LinkMode.LINKED -> "Đã lưu liên kết Manager. Chưa có telemetry trong giai đoạn này."
            LinkMode.UNLINK_PENDING -> "Đang chờ hủy trên server; chưa xác nhận giải phóng slot."
            LinkMode.REVOKED -> "Liên kết/credential đã được xác nhận thu hồi. Không tự liên kết lại."
        })
    }

    /**
     * Input is trimmed and uppercased first, so " ab12cd34 " becomes "AB12CD34" and passes, while
     * seven characters fail. A fresh attemptId ties the later writes to this attempt, so a reply
     * that arrives after a cancel and a new claim fails its guard.
     */
    fun claim(input: String, valid: () -> Boolean) = safely {
        if (!valid()) return@safely
        val normalized = input.trim().uppercase(Locale.ROOT)
        if (!Regex("[A-Z0-9]{8}").matches(normalized)) { view = view.copy(message = "Mã phải gồm đúng 8 chữ hoặc số."); return@safely }
        if (!transport.available) { view = view.copy(message = "Liên kết Manager chưa khả dụng trong bản thử nghiệm này."); return@safely }
        val attemptId = UUID.randomUUID().toString()
        // Only UNLINKED or REVOKED records may start a claim; any old token and claim are cleared.
        val claiming = repository.update({ valid() && it.mode in setOf(LinkMode.UNLINKED, LinkMode.REVOKED) }) { it.copy(mode = LinkMode.CLAIMING, token = null, claim = null, claimAttemptId = attemptId) }
            ?: run { if (valid()) open(); return@safely }
        show(claiming, "Đang tạo yêu cầu liên kết…")
        // A transport exception is treated the same as an Unavailable reply.
        val reply = try { transport.claim(ManagerClaimRequest(normalized, claiming.installationId)) } catch (_: Exception) { ManagerClaimReply.Unavailable }
        if (!valid()) return@safely
        when (reply) {
            is ManagerClaimReply.Accepted -> {
                // The TTL must be between 1 ms and ten minutes (600000 ms).
                require(reply.remainingTtlMs in 1..(10 * 60_000))
                // The deadline uses the elapsed clock: elapsed 5000 plus a TTL of 120000 gives
                // 125000.
                val completion = PendingManagerClaim(
                    reply.claimId, reply.secret, UUID.randomUUID().toString(), processNonce,
                    Math.addExact(elapsedMs(), reply.remainingTtlMs),
                )
                val waiting = repository.update({ valid() && it.mode == LinkMode.CLAIMING && it.claimAttemptId == attemptId }) { it.copy(mode = LinkMode.WAITING, claim = completion) } ?: return@safely
                show(waiting, "Đã gửi yêu cầu. Hãy xác nhận trên Manager.")
            }
            ManagerClaimReply.Invalid -> {
                val rejected = repository.update({ valid() && it.mode == LinkMode.CLAIMING && it.claimAttemptId == attemptId }) { it.copy(mode = LinkMode.UNLINKED, claimAttemptId = null) } ?: return@safely
                show(rejected, "Mã không hợp lệ hoặc không còn khả dụng. Nhập mã mới từ Manager.")
            }
            // The record stays CLAIMING, which only cancelPending leaves.
            ManagerClaimReply.Unavailable -> show(claiming, "Chưa xác minh được yêu cầu. Hủy chờ local để nhập mã mới; không coi slot server đã được giải phóng.")
        }
    }

    /**
     * The record is read before and after the network call, so a cancel or a new claim made in
     * between sends control back to open without writing.
     */
    fun complete(valid: () -> Boolean) = safely {
        val record = repository.read()
        val claim = record.claim
        if (claim == null) { if (valid()) open(); return@safely }
        if (!valid() || record.mode != LinkMode.WAITING) return@safely
        // The completeRequestId stored in the claim is reused on every retry.
        val reply = try { transport.complete(claim.id, claim.secret, claim.completeRequestId) } catch (_: Exception) { ManagerCompleteReply.Unavailable }
        if (!valid()) return@safely
        val latest = repository.read()
        if (latest.mode != LinkMode.WAITING || latest.claim?.completeRequestId != claim.completeRequestId) { if (valid()) open(); return@safely }
        when (reply) {
            is ManagerCompleteReply.Linked -> {
                // The returned link id must differ from the record's previous linkId.
                require(reply.linkId != record.linkId)
                val linked = repository.update({ valid() && it.mode == LinkMode.WAITING && it.claim?.completeRequestId == claim.completeRequestId }) { it.copy(mode = LinkMode.LINKED, linkId = reply.linkId, token = reply.token, claim = null, claimAttemptId = null) } ?: return@safely
                show(linked, "Liên kết Manager đã được lưu bền vững.")
            }
            // Nothing is written and the record stays WAITING, so complete can be called again.
            ManagerCompleteReply.Conflict -> show(record, "Chưa hoàn tất (409). Chưa phân biệt được đang chờ, bị từ chối hoặc hết hạn; kiểm tra Manager.")
            ManagerCompleteReply.Unavailable -> show(record, "Chưa nhận được xác nhận hoàn tất. Retry giữ nguyên request_id; không tạo token local.")
        }
    }

    fun cancelPending(valid: () -> Boolean) = safely {
        // Uses the cached attempt instead of a fresh read, so only the attempt the UI last showed
        // is cancelled.
        val attemptId = current?.claimAttemptId
        if (attemptId == null) { if (valid()) open(); return@safely }
        val canceled = repository.update({ valid() && it.claimAttemptId == attemptId && it.mode in setOf(LinkMode.WAITING, LinkMode.CLAIMING) }) { it.copy(mode = LinkMode.UNLINKED, token = null, claim = null, claimAttemptId = null) } ?: return@safely
        show(canceled, "Đã hủy chờ trên máy. Không xác nhận hủy yêu cầu/liên kết phía server; kiểm tra Manager nếu đã xác nhận trước đó.")
    }

    fun cancelCalls() = transport.cancelPendingCalls()

    fun unlinkTarget(): String? = current?.takeIf { it.mode in setOf(LinkMode.LINKED, LinkMode.UNLINK_PENDING) }?.linkId

    /**
     * Only writes the mode locally with no network call; a null target does nothing.
     */
    fun persistUnlinkIntent(target: String?) = safely {
        if (target != null) {
            val pending = repository.update({ it.linkId == target && it.mode in setOf(LinkMode.LINKED, LinkMode.UNLINK_PENDING) }) {
                it.copy(mode = LinkMode.UNLINK_PENDING)
            }
            if (pending != null) show(pending, "Đang chờ hủy trên server; chưa xác nhận giải phóng slot.")
        }
    }

    /**
     * Not wrapped in safely, so repository exceptions reach the caller.
     */
    fun disableImmediately() {
        repository.disableImmediately(unlinkTarget())
    }

    /**
     * The default target is taken from current when the call is made. Local sending is disabled
     * before any state write or network call.
     */
    fun unlink(expectedLinkId: String? = unlinkTarget(), valid: () -> Boolean) = safely {
        repository.disableImmediately(expectedLinkId)
        val pending = repository.update({ valid() && it.linkId == expectedLinkId && it.mode in setOf(LinkMode.LINKED, LinkMode.UNLINK_PENDING) }) { it.copy(mode = LinkMode.UNLINK_PENDING) }
            ?: run { if (valid()) open(); return@safely }
        show(pending, "Đang chờ hủy trên server; chưa xác nhận giải phóng slot.")
        if (!valid()) return@safely
        val reply = try { transport.unlink(pending.linkId!!, pending.token!!) } catch (_: Exception) { ManagerUnlinkReply.UNAVAILABLE }
        if (!valid()) return@safely
        // UNAVAILABLE leaves the record in UNLINK_PENDING so unlink can be retried; ACK gives
        // UNLINKED and any other reply gives REVOKED, with the token cleared and linkId kept.
        if (reply != ManagerUnlinkReply.UNAVAILABLE) {
            val disabled = repository.update({ valid() && it.mode == LinkMode.UNLINK_PENDING && it.linkId == pending.linkId }) {
                it.copy(mode = if (reply == ManagerUnlinkReply.ACK) LinkMode.UNLINKED else LinkMode.REVOKED, token = null, claim = null)
            } ?: return@safely
            show(disabled, if (reply == ManagerUnlinkReply.ACK) "Server đã xác nhận hủy liên kết." else "Server đã xác nhận thu hồi liên kết/credential; không tự liên kết lại.")
        }
    }

    // Backoff doubles from 2 s up to 15 s and never passes the claim deadline.
    fun pollDelay(attempt: Int): Long? {
        // Null stops polling: no transport, a view not in WAITING, no claim, a claim with another
        // nonce, or 40 attempts already made.
        val claim = current?.claim
        if (!transport.available || view.mode != LinkMode.WAITING || claim == null || claim.processNonce != processNonce || attempt >= 40) return null
        // The delay is capped by the time left: attempt 5 with 9000 ms remaining gives min(9000,
        // 15000) = 9000, and 0 ms remaining gives null.
        val remaining = claim.deadlineElapsedMs - elapsedMs()
        return if (remaining <= 0) null else minOf(remaining, minOf(15_000L, 2_000L shl minOf(attempt, 3)))
    }
}
