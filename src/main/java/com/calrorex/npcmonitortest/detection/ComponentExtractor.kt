/*
 * Splits a mask into 8-connected groups of on pixels, recording each group's bounding box and
 * pixel count, then merges nearby fragments into larger boxes. components returns null instead of
 * a partial list once the group count would pass the configured maximum. names takes that output,
 * drops unusable fragments and repeatedly joins horizontally close, vertically overlapping boxes.
 * The visited and queue buffers persist across calls, so one instance should serve one caller at a
 * time.
 */
package com.calrorex.npcmonitortest.detection

internal class ComponentExtractor(private val config: BossDetectorConfig) {
    private var visited = BooleanArray(0)
    private var queue = IntArray(0)

    fun components(mask: MaskView): List<PixelComponent>? {
        val area = mask.width * mask.height
        // Buffers only grow, since every pixel is enqueued at most once and the queue never needs
        // more than area slots.
        if (visited.size < area) {
            visited = BooleanArray(area)
            queue = IntArray(area)
        }
        // Only the first area entries are cleared; a buffer left larger by an earlier mask may
        // hold stale marks beyond that.
        visited.fill(false, 0, area)
        val components = mutableListOf<PixelComponent>()
        for (startY in 0 until mask.height) for (startX in 0 until mask.width) {
            val start = startY * mask.width + startX
            if (visited[start] || !mask.on(startX, startY)) continue
            // Checked before filling a new group, so the groups already found are discarded along
            // with the rest.
            if (components.size >= config.maxComponents) return null
            var head = 0
            var tail = 0
            queue[tail++] = start
            // Marking on enqueue rather than on dequeue keeps a pixel from entering the queue
            // twice, which bounds tail by area.
            visited[start] = true
            var minX = startX
            var maxX = startX
            var minY = startY
            var maxY = startY
            var pixels = 0
            // 8-connected flood fill tracking the bounding box
            while (head < tail) {
                val pixel = queue[head++]
                // With width 10, index 23 decodes to x 3 and y 2.
                val x = pixel % mask.width
                val y = pixel / mask.width
                pixels++
                minX = minOf(minX, x); maxX = maxOf(maxX, x); minY = minOf(minY, y); maxY = maxOf(maxY, y)
                for (dy in -1..1) for (dx in -1..1) {
                    val nx = x + dx; val ny = y + dy
                    if (nx !in 0 until mask.width || ny !in 0 until mask.height) continue
                    val i = ny * mask.width + nx
                    if (!visited[i] && mask.on(nx, ny)) {
                        visited[i] = true
                        queue[tail++] = i
                    }
                }
            }
            // Width and height are inclusive; minX 4 and maxX 6 give width 3.
            components += PixelComponent(
                BossBox(minX.toDouble(), minY.toDouble(), (maxX - minX + 1).toDouble(), (maxY - minY + 1).toDouble()),
                pixels,
            )
        }
        return components
    }

    fun names(components: List<PixelComponent>, work: DetectorWorkBudget? = null): List<PixelComponent> {
        // Fragments are sorted by left edge so the merge scans left to right.
        val merged = components
            .filter { it.pixels >= config.fragmentPixelsMin && it.box.height <= config.heightMax }
            .sortedBy { it.box.x }
            .toMutableList()
        var index = 0
        while (index < merged.size) {
            var next = index + 1
            while (next < merged.size) {
                work?.spend("GROUPING_WORK")
                // Horizontal distance between the boxes, clamped to 0 when they overlap; rights 10
                // and 20 with lefts 0 and 14 give 4.
                val gap = maxOf(
                    0.0,
                    maxOf(merged[index].box.x, merged[next].box.x) -
                        minOf(merged[index].box.right, merged[next].box.right),
                )
                val verticalOverlap = maxOf(
                    0.0,
                    minOf(merged[index].box.bottom, merged[next].box.bottom) -
                        maxOf(merged[index].box.y, merged[next].box.y),
                )
                // Measured against the shorter box, so heights 10 and 8 sharing 6 rows give 0.75.
                val overlapFraction = verticalOverlap / minOf(merged[index].box.height, merged[next].box.height)
                val joined = merged[index].box.union(merged[next].box)
                if (gap <= config.fragmentGapMax &&
                    overlapFraction >= config.fragmentVerticalOverlapMin &&
                    joined.height <= config.heightMax && joined.width <= config.outerWidthMax
                ) {
                    // Pixel counts add up, and index stays put so the grown box keeps absorbing
                    // neighbours.
                    merged[index] = PixelComponent(joined, merged[index].pixels + merged[next].pixels)
                    merged.removeAt(next)
                    // The grown box may now reach fragments already skipped, so rescan
                    next = index + 1
                } else next++
            }
            index++
        }
        return merged
    }
}
