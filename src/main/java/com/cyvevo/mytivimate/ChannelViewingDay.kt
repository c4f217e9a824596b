/*
 * Pairs a day and channel key with watched time.
 */
package com.cyvevo.mytivimate

data class ChannelViewingDay(val day: String, val channelKey: String, val name: String, val watchedMs: Long, val lastAt: Long)
