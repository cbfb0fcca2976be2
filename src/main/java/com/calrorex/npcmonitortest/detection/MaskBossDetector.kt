/*
 * The BossDetector the pipeline runs for one source (OUTER or INNER). Name boxes come from the
 * blue mask through ComponentExtractor; each is seen whole in the context mask (a name cut by the
 * region edge keeps its full box), measured for horizontal coverage, and checked against the HP
 * bars of the green mask and the attribute circles that attribute returns for it. A name is kept
 * when it has a confirmed marker that no other name also claims. Every step spends the work
 * budget; too many groups or a spent budget ends the pass as OVER_BUDGET.
 */
package com.calrorex.npcmonitortest.detection

class MaskBossDetector(
    private val config: BossDetectorConfig,
    private val source: DetectorSource,
) : BossDetector {
    private val extractor = ComponentExtractor(config)
    private val contextExtractor = ComponentExtractor(config)

    override fun detect(
        blue: MaskView,
        green: MaskView,
        contextBlue: MaskView,
        contextOffsetX: Int,
        contextOffsetY: Int,
        attribute: (BossBox) -> List<NpcMarker>,
    ): DetectorResult {
        val work = DetectorWorkBudget(config.workLimit)
        var usage = DetectorBudgetUsage()
        var componentCount = 0
        fun over(stage: String) = DetectorResult(
            source, emptyList(), emptyList(), componentCount, DetectorStatus.OVER_BUDGET, stage,
            usage.copy(work = work.used),
        )
        try {
            val local = extractor.components(blue) ?: return over("COMPONENTS")
            componentCount = local.size
            val names = extractor.names(local, work)
            usage = usage.copy(components = local.size, localGroups = names.size)
            val context = if (contextBlue === blue) names else {
                contextExtractor.names(contextExtractor.components(contextBlue) ?: return over("CONTEXT_COMPONENTS"), work)
            }
            usage = usage.copy(contextGroups = context.size)
            val hpBars = (extractor.components(green) ?: return over("GREEN_COMPONENTS")).filter {
                it.box.height <= config.hpHeightMax && it.box.width >= it.box.height * config.hpAspectMin
            }
            val evidence = names.map { name ->
                work.spend("CANDIDATE_WORK")
                // The context group holding this name, moved back into local coordinates.
                val whole = context.firstOrNull { overlaps(it.box, shift(name.box, contextOffsetX, contextOffsetY)) }
                    ?.let { PixelComponent(shift(it.box, -contextOffsetX, -contextOffsetY), it.pixels) } ?: name
                val box = whole.box
                val coverage = coverage(contextBlue, shift(box, contextOffsetX, contextOffsetY), work)
                val reason = when {
                    box.width < config.nameWidthMin -> "TOO_NARROW"
                    box.height < config.nameHeightMin -> "TOO_SHORT"
                    coverage < config.coverageMin -> "LOW_COVERAGE"
                    else -> null
                }
                if (reason != null) return@map CandidateEvidence(box, whole.pixels, coverage, reason)
                val hp = hpBars.filter {
                    it.box.x < box.right && it.box.right > box.x &&
                        minOf(kotlin.math.abs(it.box.y - box.bottom), kotlin.math.abs(box.y - it.box.bottom)) <= box.height * config.hpDistanceMax
                }.map { NpcMarker(MarkerKind.HP, it.box, it.pixels) }
                work.spend("CIRCLE_QUERY")
                usage = usage.copy(circleQueries = usage.circleQueries + 1)
                val checks = hp + attribute(box)
                val markers = checks.filter { it.kind == MarkerKind.HP || it.arcEvidence?.valid == true }
                CandidateEvidence(box, whole.pixels, coverage, if (markers.isEmpty()) "NO_MARKER" else "BOSS_NAME", markers, checks)
            }
            // A marker claimed by two names belongs to neither.
            val claimed = evidence.flatMap { it.markers }.groupingBy { it }.eachCount()
            val judged = evidence.map {
                if (it.markers.any { marker -> claimed.getValue(marker) > 1 }) it.copy(reason = "AMBIGUOUS_MARKER_ASSOCIATION") else it
            }
            return DetectorResult(
                source, judged.filter { it.reason == "BOSS_NAME" }, judged.filter { it.reason != "BOSS_NAME" },
                componentCount, budgetUsage = usage.copy(work = work.used),
            )
        } catch (exceeded: DetectorBudgetExceeded) {
            return over(exceeded.stage)
        }
    }

    private fun shift(b: BossBox, dx: Int, dy: Int) = b.copy(x = b.x + dx, y = b.y + dy)

    private fun overlaps(a: BossBox, b: BossBox) = a.x < b.right && b.x < a.right && a.y < b.bottom && b.y < a.bottom

    /** Share of the box's columns (inside the mask) holding at least one set pixel. */
    private fun coverage(mask: MaskView, box: BossBox, work: DetectorWorkBudget): Double {
        val left = box.x.toInt().coerceIn(0, mask.width)
        val right = box.right.toInt().coerceIn(left, mask.width)
        val top = box.y.toInt().coerceIn(0, mask.height)
        val bottom = box.bottom.toInt().coerceIn(top, mask.height)
        if (right == left) return 0.0
        val covered = (left until right).count { x ->
            work.spend("COVERAGE_WORK")
            (top until bottom).any { y -> mask.on(x, y) }
        }
        return covered.toDouble() / (right - left)
    }
}
