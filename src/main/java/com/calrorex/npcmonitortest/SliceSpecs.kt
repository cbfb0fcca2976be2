/*
 * Three fixed slice layouts; in each, the first list runs from 0 to the first number and the
 * second list from 0 to the second.
 */
package com.calrorex.npcmonitortest

internal object SliceSpecs {
    val license = SliceSpec(
        1_961, 751,
        listOf(0, 300, 800, 1_160, 1_660, 1_961),
        listOf(0, 300, 340, 510, 560, 751),
    )

    val field = SliceSpec(
        2_166, 720,
        listOf(0, 300, 900, 1_260, 1_866, 2_166),
        listOf(0, 240, 300, 420, 480, 720),
    )

    val button = SliceSpec(
        2_098, 706,
        listOf(0, 500, 900, 1_198, 1_598, 2_098),
        listOf(0, 260, 300, 406, 446, 706),
    )
}
