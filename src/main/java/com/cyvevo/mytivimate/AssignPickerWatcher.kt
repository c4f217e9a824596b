/*
 * Forwards every edit of the search field to SportsBrowser.assignPickerFilter. It hands over the
 * field, the shown-list holder, the full channel source, the picker and the browser so the picker
 * list can be refiltered.
 */
package com.cyvevo.mytivimate

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ListView
import kotlin.jvm.internal.Ref

/** Search callback retaining only the state needed to rebuild the picker. */
internal class AssignPickerWatcher(
    private val search: EditText,
    private val shown: Ref.ObjectRef<List<Channel>>,
    private val source: List<Channel>,
    private val picker: ListView,
    private val browser: SportsBrowser
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun afterTextChanged(s: Editable?) = Unit

    /**
     * Filtering runs on each text change, and the before and after hooks do nothing.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        SportsBrowser.assignPickerFilter(search, shown, source, picker, browser)
    }
}
