/*
 * Reposts itself every 15 seconds while this panel is still the activity's weekly games panel and
 * is showing, and stops once it closes or is replaced. Load state, timestamps and the render
 * callback are shared with the loader through Ref holders. The view re-renders only while no entry
 * is selected.
 */
package com.cyvevo.mytivimate

import kotlin.jvm.internal.Ref

class WeeklyEventsTick(private val activity: MainActivity, private val panel: TvSettingsPanel, private val loading: Ref.BooleanRef, private val loadedRevision: Ref.LongRef, private val loadedAt: Ref.LongRef, private val selected: Ref.ObjectRef<SportsSchedule.Entry>, private val render: Ref.ObjectRef<Function0<Unit>>, private val source: Ref.ObjectRef<SportsSchedule.Sections>) : Runnable {
    override fun run() {
        if (activity.weeklyGamesPanel === panel && panel.isShowing()) {
            // Reload when the guide changed or the data is five minutes old
            if (!loading.element && (loadedRevision.element != activity.repo.guideRevision || System.currentTimeMillis() - loadedAt.element >= 300000L)) {
                MainActivity.openWeeklyEventsLoad(loading, activity, panel, source, loadedAt, loadedRevision, render)
            }
            if (selected.element == null) render.element.invoke()
            activity.handler.postDelayed(this, 15000L)
        }
    }
}
