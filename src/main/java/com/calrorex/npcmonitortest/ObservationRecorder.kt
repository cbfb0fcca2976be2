/*
 * Turns one frame's outer and inner detector results, their coordination outcome and per-name
 * circle marker queries into one JSON object, and appends it as a single line through an
 * ObservationStore. recordDetector builds the section for each detector, and record assembles the
 * whole event. Every list is capped, and its full size and a truncated flag are written beside it,
 * so the size of a line stays bounded.
 */
package com.calrorex.npcmonitortest

import android.content.Context
import com.calrorex.npcmonitortest.detection.BossBox
import com.calrorex.npcmonitortest.detection.Coordination
import com.calrorex.npcmonitortest.detection.DetectorResult
import com.calrorex.npcmonitortest.detection.NpcMarker
import com.calrorex.npcmonitortest.detection.PixelRoi
import com.calrorex.npcmonitortest.detection.TriggerStatus
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class ObservationRecorder(context: Context) {
    /**
     * Events go to an observation folder under noBackupFilesDir.
     */
    val store = ObservationStore(File(context.noBackupFilesDir, "observation"))

    private fun box(b: BossBox) = JSONArray(listOf(b.x, b.y, b.width, b.height))

    private fun recordDetector(detector: DetectorResult, roi: PixelRoi): JSONObject {
        // Accepted first, then ambiguous rejects, then the remaining rejects.
        val rows = (detector.candidates + detector.rejected).sortedWith(
            compareBy({
                // sortedWith is stable, so rows that share a rank keep their original order, and
                // accepted rows stay in candidates order.
                when {
                    it in detector.candidates -> 0
                    it.reason == "AMBIGUOUS_MARKER_ASSOCIATION" -> 1
                    else -> 2
                }
            })
        )
        val candidates = JSONArray()
        // Truncation happens after sorting, so plain rejects are dropped first: 5 accepted plus 40
        // rejected keeps all 5 accepts and 27 rejects, and candidates_truncated is true.
        rows.take(32).forEach { candidate ->
            val markers = JSONArray()
            // Only the first 8 marker checks are written, while markers_total and
            // markers_truncated keep the full count; associated marks the checks that the detector
            // also linked to this candidate.
            candidate.markerChecks.take(8).forEach { marker ->
                markers.put(JSONObject().put("kind", marker.kind.name)
                    .put("box_local_analysis", box(marker.box))
                    .put("associated", marker in candidate.markers)
                    .put("pixels", marker.pixels)
                    .put("ring_support", marker.ringSupport)
                    .put("ring_sectors", marker.ringSectors)
                    .put("arc", marker.arcEvidence?.let { arc -> JSONObject()
                        .put("visible", arc.visible).put("supported", arc.supported)
                        .put("sectors", arc.sectors).put("longest_gap", arc.longestGap)
                        .put("paired", arc.paired).put("contrast", arc.contrast)
                        .put("radial_deviation", arc.radialDeviation)
                    } ?: JSONObject.NULL))
            }
            // ACCEPT or REJECT comes from membership in the candidates list, not from the reason
            // string.
            candidates.put(JSONObject()
                .put("status", if (candidate in detector.candidates) "ACCEPT" else "REJECT")
                .put("reason", candidate.reason)
                .put("box_local_analysis", box(candidate.box))
                .put("blue_pixels", candidate.pixels)
                .put("horizontal_coverage", candidate.coverage)
                .put("ownership", when {
                    // The ambiguity reason is tested first, so an ambiguous candidate that still
                    // lists markers is reported as AMBIGUOUS.
                    candidate.reason == "AMBIGUOUS_MARKER_ASSOCIATION" -> "AMBIGUOUS"
                    candidate.markers.isNotEmpty() -> "ASSOCIATED_BY_DETECTOR"
                    else -> "NO_CONFIRMED_OWNER"
                })
                .put("markers", markers)
                .put("markers_total", candidate.markerChecks.size)
                .put("markers_truncated", candidate.markerChecks.size > 8))
        }
        // A missing budget reason is stored as JSON null; accept_total and reject_total count
        // every row, including rows cut by the 32-row cap.
        return JSONObject().put("source", detector.source.name)
            .put("status", detector.status.name)
            .put("budget_reason", detector.budgetReason ?: JSONObject.NULL)
            .put("budget_usage", detector.budgetUsage.toString())
            .put("accept_total", detector.candidates.size).put("reject_total", detector.rejected.size)
            .put("roi_analysis", JSONArray(listOf(roi.x, roi.y, roi.width, roi.height)))
            .put("candidates", candidates)
            .put("candidates_truncated", rows.size > 32)
    }

    /**
     * Returns the store's result, which is false when the serialized line exceeds the store's
     * event size limit; in that case nothing is written.
     */
    fun record(frame: Long, generation: Long, outer: DetectorResult, inner: DetectorResult, outcome: Coordination,
               outerRoi: PixelRoi, innerRoi: PixelRoi, captureWidth: Int, captureHeight: Int,
               outerMs: Double, innerMs: Double, circleQueries: Map<BossBox, List<NpcMarker>>): Boolean {
        val queries = JSONArray()
        // At most 16 name boxes, each with at most 8 markers, are written; circle_queries_total
        // and markers_total keep the full counts.
        circleQueries.entries.take(16).forEach { (name, markers) ->
            val array = JSONArray()
            markers.take(8).forEach {
                // partial_verified is true only when arc evidence exists and is valid, so a null
                // arcEvidence gives false.
                array.put(JSONObject().put("box_global_analysis", box(it.box))
                    .put("ring_support", it.ringSupport).put("ring_sectors", it.ringSectors)
                    .put("partial_verified", it.arcEvidence?.valid == true))
            }
            queries.put(JSONObject().put("name_box_global_analysis", box(name))
                .put("native_verified_markers", array).put("markers_total", markers.size))
        }
        // simulated_trigger is true only for an ACCEPTED status, and gesture_dispatched is always
        // false; the tracking source and box become JSON null when there is no candidate.
        val json = JSONObject()
            .put("schema", 1).put("mode", "DETECTION ONLY \u2013 NO AUTO CLICK")
            .put("timestamp_ms", System.currentTimeMillis()).put("frame", frame).put("generation", generation)
            .put("coordinate_system", "local ROI in shared 2x capture; add ROI origin then divide by2 for capture")
            .put("capture_size", JSONArray(listOf(captureWidth, captureHeight)))
            .put("outer", recordDetector(outer, outerRoi)).put("inner", recordDetector(inner, innerRoi))
            .put("tracking", JSONObject().put("status", outcome.status.name)
                .put("hits", outcome.hits).put("match", outcome.trackingMatch)
                .put("source", outcome.candidate?.source?.name ?: JSONObject.NULL)
                .put("box_screen", outcome.candidate?.box?.let(::box) ?: JSONObject.NULL))
            .put("circle_queries", queries).put("circle_queries_total", circleQueries.size)
            .put("circle_queries_truncated", circleQueries.size > 16)
            .put("simulated_trigger", outcome.status == TriggerStatus.ACCEPTED)
            .put("gesture_dispatched", false).put("outer_ms", outerMs).put("inner_ms", innerMs)
        return store.event(json.toString())
    }
}
