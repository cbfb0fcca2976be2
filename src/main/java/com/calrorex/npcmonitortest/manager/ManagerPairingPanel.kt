/*
 * The pairing panel for one showing, built from Android views. Its upper part shows
 * pairingPanelView's model of the reverse (v2) pairing: PairingPanelGlyph, status, the code (a tap
 * copies it while it is still valid), the primary action and the secondary action or, while a
 * confirmation is open, "Giữ nguyên". CREATE, STATUS, COMPLETE and CANCEL run ReversePairingEngine
 * on a work lane; the confirmed UNLINK goes through ManagerPairingCoordinator. Its lower part is
 * the v1 entry: an 8-character code sent through the coordinator, which polls completion on the
 * service's handler; "Hủy chờ" cancels a pending claim. Detaching from the window closes both.
 */
package com.calrorex.npcmonitortest.manager

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

internal class ManagerPairingPanel(
    context: Context,
    private val host: ManagerHost,
    engine: ManagerPairingEngine,
    private val scheduler: ManagerPairingScheduler,
) : LinearLayout(context) {
    private val reverse = ReversePairingEngine(host.repository, host.pendingStore, host.pairingHttp)
    private val lane = ManagerPairingWorkLane()
    private val coordinator = ManagerPairingCoordinator(engine, ManagerPairingWorkLane(), scheduler) { v1 = it; run(null) }
    @Volatile private var mode: LinkMode? = null
    @Volatile private var pending: ReversePending? = null
    @Volatile private var status: Map<String, Any?> = emptyMap()
    @Volatile private var busy = false
    @Volatile private var failure: PairingDiagnostic? = null
    private var confirm: PanelAction? = null
    private var v1: ManagerPairingView? = null
    private var shown: PanelView? = null

    private val glyph = PairingPanelGlyph(context)
    private val statusText = TextView(context)
    private val codeText = TextView(context)
    private val detailText = TextView(context)
    private val primary = Button(context)
    private val secondary = Button(context)
    private val v1Text = TextView(context)
    private val codeInput = EditText(context)
    private val claimButton = Button(context)
    private val cancelClaimButton = Button(context)

    init {
        orientation = VERTICAL
        val unit = (16 * resources.displayMetrics.density).toInt()
        setPadding(unit, unit, unit, unit)
        setBackgroundColor(0xFFFFFBF0.toInt())
        addView(glyph, LayoutParams(unit * 3, unit * 3))
        listOf(statusText, codeText, detailText, primary, secondary, v1Text, codeInput, claimButton, cancelClaimButton).forEach(::addView)
        codeText.textSize = 24f
        codeText.setOnClickListener { copyCode() }
        codeInput.hint = "Mã 8 ký tự từ Manager"
        claimButton.text = "Gửi mã"
        claimButton.setOnClickListener { coordinator.claim(codeInput.text.toString()) }
        cancelClaimButton.text = "Hủy chờ"
        cancelClaimButton.setOnClickListener { coordinator.cancelPending() }
        primary.setOnClickListener { shown?.action?.let(::act) }
        secondary.setOnClickListener { (if (confirm != null) PanelAction.KEEP else shown?.secondaryAction)?.let(::act) }
        addOnAttachStateChangeListener(object : OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) { coordinator.open(); run(null) }
            override fun onViewDetachedFromWindow(v: View) { coordinator.close(); reverse.close(); lane.close() }
        })
        render()
    }

    private fun input() = PanelInput(
        mode, pending != null, status["account_tag"] is String, status["state"] as? String ?: "", busy, confirm,
        failure != null, failure?.category, pending?.code?.isNotEmpty() == true,
        pairingCodeStillVerified(reverse.publicExpiry, SystemClock.elapsedRealtime()),
    )

    /**
     * Runs action (if any) on the lane, then rereads the link mode and the pending session; after an
     * action the coordinator rereads its record too.
     */
    private fun run(action: (() -> Unit)?) {
        if (action != null) { busy = true; failure = null; render() }
        lane.submit {
            try { action?.invoke() } catch (e: Exception) { failure = PairingDiagnostic.from(e) }
            // The v1 coordinator reads the stored link again, which a v2 action may have changed.
            if (action != null) coordinator.open()
            mode = try { host.repository.read().mode } catch (_: Exception) { null }
            pending = try { reverse.pending() } catch (e: PairingUserFailure) { failure = e.diagnostic; null }
            busy = false
            scheduler.ui { render() }
        }
    }

    private fun act(action: PanelAction) {
        val input = input()
        when (action) {
            PanelAction.READ -> run {}
            PanelAction.CREATE -> run { status = emptyMap(); reverse.create() }
            PanelAction.STATUS -> run { status = reverse.status() }
            PanelAction.COMPLETE -> run { reverse.complete(status["account_tag"] as String); status = emptyMap() }
            PanelAction.UNLINK, PanelAction.CANCEL -> { confirm = action; render() }
            PanelAction.KEEP -> { confirm = null; render() }
            PanelAction.CONFIRM_UNLINK -> if (mayConfirm(input, action)) { confirm = null; coordinator.unlink(); render() }
            PanelAction.CONFIRM_CANCEL -> if (mayConfirm(input, action)) { confirm = null; run { reverse.cancel(); status = emptyMap() } }
        }
    }

    private fun copyCode() {
        val code = pending?.code.orEmpty()
        if (!mayCopyPairingCode(code, busy, reverse.publicExpiry, SystemClock.elapsedRealtime())) return
        context.getSystemService(ClipboardManager::class.java)
            ?.setPrimaryClip(ClipData.newPlainText("Manager", pairingCodeForClipboard(code)))
    }

    private fun render() {
        val view = pairingPanelView(input()).also { shown = it }
        glyph.kind = view.glyph
        statusText.text = view.status
        codeText.text = if (view.showCode) pairingCodeForDisplay(pending?.code.orEmpty()) else ""
        codeText.visibility = if (view.showCode) VISIBLE else GONE
        val tag = (status["account_tag"] as? String)?.takeIf { view.action == PanelAction.COMPLETE }?.let { "Tài khoản: $it" }
        detailText.text = listOfNotNull(view.consequence?.takeIf { it.isNotEmpty() }, tag).joinToString("\n")
        primary.text = view.actionLabel.orEmpty()
        primary.visibility = if (view.action != null) VISIBLE else GONE
        val second = if (confirm != null) PanelAction.KEEP else view.secondaryAction
        secondary.text = when (second) {
            PanelAction.UNLINK -> "Hủy liên kết"; PanelAction.CANCEL -> "Hủy phiên"; PanelAction.KEEP -> "Giữ nguyên"; else -> ""
        }
        secondary.visibility = if (second != null) VISIBLE else GONE
        val v1View = v1
        v1Text.text = v1View?.message.orEmpty()
        val claimable = v1View?.canClaim == true && pending == null && !busy
        codeInput.visibility = if (claimable) VISIBLE else GONE
        claimButton.visibility = codeInput.visibility
        cancelClaimButton.visibility = if (v1View?.canCancel == true) VISIBLE else GONE
    }
}
