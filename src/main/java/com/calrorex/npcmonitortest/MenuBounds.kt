/*
 * A window rectangle in screen pixels: left x, top y, width and height. DirectScanHandles places
 * scan handles with it, and OverlayService reports the handles on screen as a list of them.
 */
package com.calrorex.npcmonitortest

data class MenuBounds(val x: Int, val y: Int, val width: Int, val height: Int)
