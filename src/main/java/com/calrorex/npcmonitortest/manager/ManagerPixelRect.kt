/*
 * Integer pixel rectangle given by x and y plus width and height.
 */
package com.calrorex.npcmonitortest.manager

data class ManagerPixelRect(val x: Int, val y: Int, val width: Int, val height: Int)
