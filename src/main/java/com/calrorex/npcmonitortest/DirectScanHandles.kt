/*
 * Places each preferred rectangle, in list order, at an on-screen spot that overlaps none placed
 * before it. The result has one entry per input, with null where nothing fits. Earlier entries
 * claim space first, so reordering the input changes the results.
 */
package com.calrorex.npcmonitortest

object DirectScanHandles {
    fun layout(
        preferred: List<MenuBounds>,
        screenWidth: Int,
        screenHeight: Int,
    ): List<MenuBounds?> {
        val placed = ArrayList<MenuBounds>()
        return preferred.map { desired ->
            val candidates = listOf(desired) + (-3..3).flatMap { column ->
                (-3..3).map { row ->
                    desired.copy(
                        x = desired.x + column * desired.width,
                        y = desired.y + row * desired.height,
                    )
                }
            }
            // Candidates are the desired spot plus shifts of whole widths and heights. Squared
            // distance is taken in Long so large offsets can't overflow Int. minByOrNull keeps the
            // first of equal minima, so column -3 is tried before +3. Example: a 40x40 box at
            // (100,50) is blocked; (60,50) then beats (100,90), though both are 1600 away.
            val nearest = candidates.filter { candidate ->
                layoutValid(screenWidth, screenHeight, placed, candidate)
            }.minByOrNull { candidate ->
                val x = (candidate.x - desired.x).toLong()
                val y = (candidate.y - desired.y).toLong()
                x * x + y * y
            }
            // Nothing free near the preferred spot: take the first free cell of a screen-wide grid.
            val resolved = nearest ?: run {
                // step needs a positive width and height. A rectangle larger than the screen tries
                // only 0, fails layoutValid and gives null.
                val columns = 0..maxOf(screenWidth - desired.width, 0) step desired.width
                val rows = 0..maxOf(screenHeight - desired.height, 0) step desired.height
                columns.flatMap { x -> rows.map { y -> desired.copy(x = x, y = y) } }
                    .firstOrNull { candidate ->
                        layoutValid(screenWidth, screenHeight, placed, candidate)
                    }
            }
            if (resolved != null) placed.add(resolved)
            resolved
        }
    }

    private fun layoutValid(
        screenWidth: Int,
        screenHeight: Int,
        placed: List<MenuBounds>,
        candidate: MenuBounds,
    ): Boolean {
        // Right and bottom edges are exclusive, so a box at x=40 fits beside one spanning 0 to 40.
        if (candidate.x < 0 || candidate.y < 0 ||
            candidate.x + candidate.width > screenWidth ||
            candidate.y + candidate.height > screenHeight
        ) return false
        return placed.none { other ->
            !(candidate.x >= other.x + other.width ||
                candidate.x + candidate.width <= other.x ||
                candidate.y >= other.y + other.height ||
                candidate.y + candidate.height <= other.y)
        }
    }
}
