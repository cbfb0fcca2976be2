/*
 * What the overlay service holds of the manager link: built with the service's Context and
 * Handler, it keeps the link files in filesDir, talks to BuildConfig.MANAGER_LOCAL_ORIGIN (the
 * origin the link store is bound to), publishes the run's report (reportStarted/reportChanged read
 * the service's values through observe and activeMillis) and, between start and stop, drives
 * ManagerTelemetryEngine.step on its own thread with the ManagerSampler attached to
 * ManagerSamplerBridge. pairingPanel builds the pairing panel for one showing.
 */
package com.calrorex.npcmonitortest.manager

import android.content.Context
import android.os.Handler
import android.os.SystemClock
import android.view.View
import com.calrorex.npcmonitortest.BuildConfig
import com.calrorex.npcmonitortest.manager.transport.ManagerHttp
import com.calrorex.npcmonitortest.manager.transport.ManagerHttpDevice
import com.calrorex.npcmonitortest.manager.transport.ManagerHttpPairing
import com.calrorex.npcmonitortest.manager.transport.ManagerOrigin
import com.calrorex.npcmonitortest.manager.transport.telemetryJsonWithMonitor
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

internal class ManagerHost(
    private val context: Context,
    private val handler: Handler,
    observe: () -> NativeReportValues,
    activeMillis: (Long) -> Long,
    private val mono: () -> Long = { SystemClock.elapsedRealtime() },
) {
    private val origin = BuildConfig.MANAGER_LOCAL_ORIGIN
    internal val repository = ManagerLinkRepository(FileManagerLinkStore({ File(context.filesDir, "manager_link_v2") }).boundTo(origin))
    internal val pairingHttp = ManagerHttp(ManagerOrigin(origin), mono)
    internal val pendingStore = ReversePendingStore(File(context.filesDir, REVERSE_STORE_DIRECTORY))
    private val publication = NativeReportPublication(observe, activeMillis, mono,
        ReportMetadataWorker(FileReportMetadataStore { File(context.filesDir, "manager_report") }))
    private val reportOwner = NativeReportCoordinator.process.owner()
    @Volatile private var lease: NativeReportCoordinator.Lease? = null
    val sampler = ManagerSampler(mono)
    private val telemetry = ManagerTelemetryEngine(
        repository, ManagerHttpDevice(ManagerHttp(ManagerOrigin(origin), mono)), ReportSnapshotAdapter(publication)::tryRead, mono,
        { snapshot, seq, window, observed -> telemetryJsonWithMonitor(snapshot, seq, window, observed, sampler.monitor()) },
        sampling = sampler,
    )
    private var loop: ScheduledExecutorService? = null
    private var next: ScheduledFuture<*>? = null
    @Volatile private var running = false

    val telemetryDiagnostic: String get() = telemetry.diagnostic

    /**
     * A new report (a new run): a new report id, then the values observe gives. With the loop
     * running, the engine takes the start (useStart: the entitlement is checked again) and steps at once.
     */
    fun reportStarted() {
        lease = NativeReportCoordinator.process.initialize(reportOwner, publication) {}
        loop?.execute {
            telemetry.useStart()
            // On the single loop thread no step is running now, so next is the one still waiting.
            synchronized(this) { if (running) { next?.cancel(false); loop?.let { schedule(it, 0L) } } }
        }
    }

    /** The values observe gives changed (boss count, running or paused). */
    fun reportChanged() {
        NativeReportCoordinator.process.mutate(lease) {}
    }

    @Synchronized fun start() {
        if (running) return
        running = true
        ManagerSamplerBridge.attach(sampler)
        if (lease == null) reportStarted()
        val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "ManagerTelemetry").apply { isDaemon = true } }
        loop = executor
        schedule(executor, 0L)
    }

    private fun schedule(executor: ScheduledExecutorService, delayMs: Long) {
        next = executor.schedule({
            val delay = telemetry.step { running }
            // A null delay means nothing to send now (not linked, stopped, revoked); look again later.
            synchronized(this) { if (running) schedule(executor, delay ?: 60_000L) }
        }, delayMs, TimeUnit.MILLISECONDS)
    }

    @Synchronized fun stop() {
        if (!running) return
        running = false
        next?.cancel(false)
        loop?.let { it.execute { telemetry.stop() }; it.shutdown() }
        loop = null
        ManagerSamplerBridge.detach(sampler)
        sampler.suspendSampling()
    }

    /** A pairing panel for one showing; it closes its own work when detached from its window. */
    fun pairingPanel(): View {
        val engine = ManagerPairingEngine(repository,
            if (BuildConfig.MANAGER_LOCAL_ENABLED) ManagerHttpPairing(pairingHttp) else UnavailableManagerPairingTransport,
            mono)
        return ManagerPairingPanel(context, this, engine, HandlerPairingScheduler(handler))
    }
}
