package com.cyvevo.mytivimate

import kotlin.jvm.internal.Ref

/**
 * Forwards a chosen row to onRowChosen with the shared state it updates.
 */
class WeeklyStationChosen(private val selected: Ref.ObjectRef<Any?>, private val index: Ref.IntRef, private val activity: MainActivity, private val entry: SportsSchedule.Entry, private val panel: TvSettingsPanel, private val label: String, private val pending: Ref.ObjectRef<Any?>, private val changed: Ref.BooleanRef, private val source: Ref.ObjectRef<Any?>) : Function1<Any?, Any?> {
    override fun invoke(row: Any?): Any? {
        // The argument must be an Int, or the cast throws.
        return MainActivity.onRowChosen(selected, index, activity, entry, panel, label, pending, changed, source, row as Int)
    }
}
