/*
 * Bundles an integer id with a width, height and float rate.
 */
package com.cyvevo.mytivimate

data class ScreenMode(val id: Int, val width: Int, val height: Int, val rate: Float)
