/*
 * Zone pixel rectangle as origin plus size; ZoneGeometry.rectFor never gives it a negative size.
 */
package com.quarazo.player.playback

data class ZoneRectPx(val left: Int, val top: Int, val width: Int, val height: Int)
