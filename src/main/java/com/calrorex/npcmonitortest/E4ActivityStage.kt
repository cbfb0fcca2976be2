/*
 * Lists six lifecycle stages, from creation through destruction.
 */
package com.calrorex.npcmonitortest

enum class E4ActivityStage {
    CREATE,
    START,
    RESUME,
    PAUSE,
    STOP,
    DESTROY
}
