/*
 * Forwards a panel dialog's dismissal, together with the shared selected and render holders, the
 * tick and the panel, to the activity's dismissal handler.
 */
package com.cyvevo.mytivimate

import android.content.DialogInterface
import kotlin.jvm.internal.Ref

class WeeklyGamesDismissListener(private val selected: Ref.ObjectRef<Any?>, private val render: Ref.ObjectRef<Any?>, private val activity: MainActivity, private val tick: WeeklyGamesTick, private val panel: TvSettingsPanel) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        MainActivity.openWeeklyGamesDismissed(selected, render, activity, tick, panel, dialog)
    }
}
