package com.cyvevo.mytivimate

import kotlin.jvm.internal.Ref

class WeeklyGamesTick(private val activity: MainActivity, private val panel: TvSettingsPanel, private val loading: Ref.BooleanRef, private val loadedRevision: Ref.LongRef, private val loadedAt: Ref.LongRef, private val selected: Ref.ObjectRef<Any?>, private val render: Ref.ObjectRef<Any?>, private val source: Ref.ObjectRef<Any?>, private val leagues: Set<GameLeague>, private val visible: () -> List<Channel>) : Runnable {
    override fun run() {
        // Once the panel is closed or replaced, nothing is reposted, which ends the 15-second
        // loop.
        if (activity.weeklyGamesPanel === panel && panel.isShowing()) {
            // Reload when the guide changed or the games are five minutes old; loadedAt 0 loads at
            // once.
            if (!loading.element && (loadedRevision.element != activity.repo.guideRevision || System.currentTimeMillis() - loadedAt.element >= 300000L)) load()
            if (selected.element == null) (render.element as? Function0<*>)?.invoke()
            activity.handler.postDelayed(this, 15000L)
        }
    }

    // A failed refresh keeps the last games (source stays as it was) and is retried after five
    // minutes.
    private fun load() {
        loading.element = true
        val revision = activity.repo.guideRevision
        val channels = visible()
        Thread({
            val sections = runCatching {
                WeeklyGames.discover(activity.repo, activity.gameSchedules, activity.manualSports, channels, leagues, ChannelProgrammes(activity))
            }.getOrNull()
            activity.handler.post {
                loading.element = false
                loadedAt.element = System.currentTimeMillis()
                loadedRevision.element = revision
                if (sections != null) source.element = sections
                if (activity.weeklyGamesPanel === panel && panel.isShowing() && selected.element == null) (render.element as? Function0<*>)?.invoke()
            }
        }, "weekly-games").start()
    }
}
