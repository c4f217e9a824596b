package com.cyvevo.mytivimate.youtube

/** A video's watch progress state. */
enum class WatchState { UNWATCHED, IN_PROGRESS, WATCHED }
