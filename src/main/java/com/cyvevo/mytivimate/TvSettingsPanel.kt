/*
 * Shows a stack of menu pages inside a dialog pinned to one screen edge, with the pixel size
 * recomputed from the display on each render. Callers push or refresh pages with page(), which
 * then runs render(). render() throws away the dialog's views and rebuilds them from the top page
 * alone: a title bar, an optional tab strip, and a ListView (more than 40 rows) or a ScrollView of
 * rows. Rows are plain strings, and markers in them (": On"/": Off", "●  "/"○  ", a newline) pick
 * how each row is drawn. Focus, selection and click listeners write the row index back into the
 * page's selected field, so a later refresh can restore it. back() pops a page, and dismiss()
 * empties the stack.
 */
package com.cyvevo.mytivimate

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView

// SETTINGS PANEL FRAMEWORK.
//
// Every menu is a "page" on one of these panels. The panel is a dialog
// pinned to the left or right edge of the screen.
//
// Pages go on a stack: page() finds the page with the same title (scanning
// from the TOP of the stack) and either refreshes that page in place (keeping
// its selection), dropping everything above it; or pushes a new page. back()
// pops.
class TvSettingsPanel(
    private val activity: Activity,
    private val leftAligned: Boolean = false,
    // Panel scale in percent, read again on every page render.
    private val percent: () -> Int
) : Dialog(activity) {

    /**
     * The last element is the visible page. render() reads only that one, and dismiss() empties
     * the list.
     */
    private val stack = mutableListOf<Screen>()

    // Right mouse button anywhere in the panel; returning true consumes it.
    var onSecondaryClick: (() -> Boolean)? = null
    /**
     * A secondary-button press is consumed only when the callback exists and returns true. Every
     * other event, and a false or missing callback, goes to the normal dispatch.
     */
    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_BUTTON_PRESS &&
            event.actionButton == MotionEvent.BUTTON_SECONDARY &&
            onSecondaryClick?.invoke() == true
        ) return true
        return super.dispatchGenericMotionEvent(event)
    }

    /**
     * rows and selected are mutable so that updateRow() and the focus, selection and click
     * listeners can change the live page in place. page() then reads selected back when it
     * refreshes the page.
     */
    private data class Screen(
        val title: String,
        var rows: List<String>,
        val action: (Int) -> Unit,
        var selected: Int = 0,
        val floating: Boolean = false,
        val headings: Set<Int> = emptySet()
    )

    // Tab strip, shown on the page with the matching title.
    fun tabs(
        title: String,
        labels: List<String>,
        selected: Int,
        choose: (Int) -> Unit
    ) {
        /**
         * Only stores the strip. It appears on the next render() of a page with this title, and
         * each call replaces the previous strip.
         */
        tabs = Tabs(title, labels, selected, choose)
    }

    private data class Tabs(
        val title: String,
        val labels: List<String>,
        val selected: Int,
        val choose: (Int) -> Unit
    )
    /**
     * Holds at most one strip. render() shows it only while the top page's title equals
     * Tabs.title.
     */
    private var tabs: Tabs? = null

    // Title of the page currently on top.
    val currentTitle: String? get() = stack.lastOrNull()?.title

    // Selected row of the page currently on top.
    val selectedRow: Int? get() = stack.lastOrNull()?.selected

    // True when focus is in the tab strip.
    val tabsHaveFocus: Boolean get() = tabRow?.hasFocus() == true
    /**
     * Non-null only while the top page is drawn as a ListView. render() clears it before
     * rebuilding, so updateRow() never touches a list from an older page.
     */
    private var listView: ListView? = null
    /**
     * Set by render() only when a tab strip is built for the top page. tabsHaveFocus reads it.
     */
    private var tabRow: LinearLayout? = null

    // Updates one row label on the current page. List pages update the
    // visible row in place; other pages are re-rendered.
    fun updateRow(index: Int, label: String) {
        val screen = stack.lastOrNull() ?: return
        // rows is a read-only List, so a changed copy replaces it. The ListView adapter reads
        // screen.rows, so rows scrolled out of view pick up the new label when they are bound
        // again.
        screen.rows = screen.rows.toMutableList().also { it[index] = label }
        val lv = listView
        // ScrollView pages keep no handle on their rows, so the whole page is rebuilt. Focus then
        // returns to screen.selected.
        if (lv == null) { render(); return }
        // ListView children cover only the visible rows. With firstVisiblePosition 30, index 34
        // maps to child 4. A row that is off screen gives null and is skipped here.
        val child = lv.getChildAt(index - lv.firstVisiblePosition) as? TextView
        child?.text = displayLabel(label)
    }

    // List rows show the ": On" / ": Off" suffix as a checkbox glyph.
    private fun displayLabel(label: String): String = when {
        // For example, "Subtitles: On" becomes "☑  Subtitles", and "Subtitles: Off" becomes "☐
        // Subtitles".
        label.endsWith(": On") -> "☑  " + label.removeSuffix(": On")
        label.endsWith(": Off") -> "☐  " + label.removeSuffix(": Off")
        else -> label
    }

    // Opens `title` as a page (or refreshes it in place if it is already on
    // the stack).
    fun page(
        title: String,
        rows: List<String>,
        action: (Int) -> Unit,
        initialSelection: Int = 0,
        floating: Boolean = false,
        headings: Set<Int> = emptySet()
    ) {
        // Searching from the top means a title that appears twice refers to the newer copy.
        val idx = stack.indexOfLast { it.title == title }
        if (idx >= 0) {
            val old = stack[idx]
            // Keeps the same label selected even if it moved. Old rows [A,B,C] with B selected,
            // refreshed as [X,A,B,C], give 2. If the label is gone (for example "Foo: On" became
            // "Foo: Off"), the old index is kept.
            val keep = rows.indexOf(old.rows.getOrNull(old.selected)).takeIf { it >= 0 }
                ?: old.selected
            // Clamped to the last row. An empty rows list gives 0.
            stack[idx] = Screen(title, rows, action, keep.coerceAtMost((rows.size - 1).coerceAtLeast(0)), floating, headings)
            // Pages opened above the refreshed one are discarded, so it becomes the top again.
            while (stack.size > idx + 1) stack.removeAt(stack.lastIndex)
        } else {
            // For example, initialSelection 9 with 5 rows becomes 4, and -2 becomes 0.
            stack.add(Screen(title, rows, action, initialSelection.coerceIn(0, (rows.size - 1).coerceAtLeast(0)), floating, headings))
        }
        // show() must come first. On the first show it runs onCreate(), which creates the lateinit
        // content that render() fills.
        if (!isShowing) show()
        render()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Android accepts window features only before content is set, so this precedes
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.rgb(35, 39, 42))
        }
        setContentView(content)
        // With the window background transparent, only content's colour shows, including the
        // translucent colour of floating pages.
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        window?.setDimAmount(0.65f)
    }

    /**
     * Created in onCreate(). render() clears and refills it on every page change.
     */
    private lateinit var content: LinearLayout

    private fun render() {
        val screen = stack.lastOrNull() ?: return
        val dm = activity.resources.displayMetrics
        // Scale to a 960x540 base, shrunk by the panel percentage (80-100).
        val scale = minOf(dm.widthPixels / 960f, dm.heightPixels / 540f) * percent().coerceIn(80, 100) / 100f
        fun px(v: Int) = (v * scale).toInt()

        val titleless = screen.title == "Menu"
        // The "Menu" page is a compact box without a title bar.
        val floating = screen.floating
        content.setBackgroundColor(
            if (floating) Color.argb(190, 35, 39, 42) else Color.rgb(35, 39, 42)
        )
        // Full-height panel on the left or right edge of the 960x540 area;
        // the main menu and floating pages are smaller, inset boxes.
        window?.let { w ->
            w.setDimAmount(if (floating) 0f else 0.65f)
            // Sizes are given in the 960x540 base: 248x508 for "Menu", 320x492 for floating pages,
            // 360x540 for the rest.
            w.setLayout(
                px(if (titleless) 248 else if (floating) 320 else 360),
                px(if (titleless) 508 else if (floating) 492 else 540)
            )
            w.setGravity((if (leftAligned) Gravity.LEFT else Gravity.RIGHT) or Gravity.TOP)
            val lp = w.attributes
            // Centres the scaled 960x540 area, then insets boxed pages. At 1920x1200 and scale 2,
            // x is 0 and y is (1200-1080)/2 = 60, plus px(16) or px(24). The x offset counts from
            // the left or right edge set by the gravity.
            lp.x = ((dm.widthPixels - 960f * scale) / 2f).toInt() +
                (if (titleless) px(16) else if (floating) px(24) else 0)
            lp.y = ((dm.heightPixels - 540f * scale) / 2f).toInt() +
                (if (titleless) px(16) else if (floating) px(24) else 0)
            w.attributes = lp
        }
        // Cleared before the rebuild. Only the ListView branch sets it again.
        listView = null
        content.removeAllViews()

        if (!titleless) {
            // Title bar
            val title = TextView(activity).apply {
                text = screen.title
                // textSize is in sp, so dividing by scaledDensity makes the final pixel size
                // 20*scale. The same conversion is used for every text size below.
                textSize = 20f * scale / dm.scaledDensity
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER_VERTICAL
                setPadding(px(24), 0, px(24), 0)
                setBackgroundColor(if (screen.floating) Color.TRANSPARENT else Color.rgb(49, 53, 56))
            }
            content.addView(title, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(72)))
        }

        // Reset on every render, so tabsHaveFocus is false on pages without a strip.
        tabRow = null
        tabs?.takeIf { it.title == screen.title }?.let { tb ->
            val row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
            tabRow = row
            tb.labels.forEachIndexed { i, label ->
                val cell = Button(activity).apply {
                    // Only the tab given as selected in tabs() gets the check mark.
                    text = (if (i == tb.selected) "✓ " else "") + label
                    isAllCaps = false
                    textSize = 11f * scale / dm.scaledDensity
                    setPadding(0, 0, 0, 0)
                    minimumWidth = 0
                    setMinWidth(0)
                    // Clicking only calls choose. The check mark moves after tabs() is called
                    // again and the page is rendered.
                    setOnClickListener { tb.choose(i) }
                }
                // Zero width with weight 1 gives every tab an equal share of the row.
                row.addView(cell, LinearLayout.LayoutParams(0, px(40), 1f))
            }
            content.addView(row)
        }

        // Pages with more than 40 rows use a recycling ListView; shorter
        // pages a ScrollView of focusable rows.
        if (screen.rows.size > 40) {
            // Only this branch assigns listView, which lets updateRow() patch visible rows instead
            // of re-rendering.
            val list = ListView(activity).also { listView = it }
            list.divider = null
            list.dividerHeight = 0
            list.setPadding(px(8), px(8), px(8), px(12))
            list.setSelector(android.R.color.transparent)
            list.adapter = object : BaseAdapter() {
                override fun getCount(): Int = screen.rows.size
                override fun getItem(position: Int): String = screen.rows[position]
                override fun getItemId(position: Int): Long = position.toLong()
                // Heading rows are disabled, so the list neither selects nor clicks them.
                override fun isEnabled(position: Int): Boolean = position !in screen.headings
                override fun areAllItemsEnabled(): Boolean = screen.headings.isEmpty()
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    // Reuses recycled TextViews. Text and colours are set on every bind, so a
                    // reused view never keeps another row's look.
                    val row = convertView as? TextView ?: TextView(activity).apply {
                        textSize = 14f * scale / dm.scaledDensity
                        gravity = Gravity.CENTER_VERTICAL
                        setPadding(px(16), px(8), px(16), px(8))
                        minimumHeight = px(52)
                    }
                    row.text = displayLabel(screen.rows[position])
                    // The highlight follows the ListView's own selection, so rows bound while
                    // scrolling show it correctly.
                    val selected = position == list.selectedItemPosition
                    row.setTextColor(if (selected) Color.BLACK else Color.WHITE)
                    row.setBackgroundColor(if (selected) Color.LTGRAY else Color.TRANSPARENT)
                    return row
                }
            }
            // selected is stored before the action runs, so an action that refreshes this page
            // through page() keeps this row selected.
            list.setOnItemClickListener { _, _, position, _ ->
                screen.selected = position
                screen.action(position)
            }
            list.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: android.widget.AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // getView colours rows only when binding them, so the rows already visible are
                    // recoloured here as the selection moves.
                    screen.selected = position
                    for (childIndex in 0 until list.childCount) {
                        val rowPosition = list.firstVisiblePosition + childIndex
                        val row = list.getChildAt(childIndex) as TextView
                        val selected = rowPosition == position
                        row.setTextColor(if (selected) Color.BLACK else Color.WHITE)
                        row.setBackgroundColor(if (selected) Color.LTGRAY else Color.TRANSPARENT)
                    }
                }
                override fun onNothingSelected(parent: android.widget.AdapterView<*>?) = Unit
            }
            content.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            list.requestFocus()
            // On pages with headings, selecting row 1 to 3 places it px(52)*selected from the top,
            // which leaves the rows above it in view. Selection 2 sits 104 px down, with two 52 px
            // rows above it.
            if (screen.headings.isNotEmpty() && screen.selected in 1..3) {
                list.setSelectionFromTop(screen.selected, px(52) * screen.selected)
            } else {
                list.setSelection(screen.selected)
            }
            // The ListView path is complete, so the ScrollView path below is skipped.
            return
        }

        // Row list
        val scroll = ScrollView(activity).apply {
            // Lets a short row list stretch to fill the panel height.
            isFillViewport = true
            isVerticalScrollBarEnabled = false
        }
        val list = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(8), px(8), px(8), px(12))
        }
        scroll.addView(list)
        content.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        screen.rows.forEachIndexed { index, label ->
            if (index in screen.headings) {
                // Headings are added as non-focusable children, so child indexes still match row
                // indexes.
                val heading = TextView(activity).apply {
                    text = label
                    setTextColor(Color.LTGRAY)
                    textSize = 14f * scale / dm.scaledDensity
                    setTypeface(typeface, Typeface.BOLD)
                    setPadding(px(16), px(12), 0, px(4))
                }
                list.addView(heading)
                return@forEachIndexed
            }
            // Toggled rows show a real Android Switch; radioed rows a radio dot.
            // Conventions store "Label: On/Off" and "● / ○ Label" respectively.
            val toggled = label.endsWith(": On") || label.endsWith(": Off")
            // For example, "Autoplay: On" is toggled and checked, and its base label becomes
            // "Autoplay".
            val checked = label.endsWith(": On")
            // Radio rows need the marker plus two spaces. "●  Large" is selected, and drop(3)
            // leaves "Large".
            val radio = label.startsWith("●  ") || label.startsWith("○  ")
            val radioSelected = label.startsWith("●")
            val base = when {
                // Cutting at the last ": " keeps any earlier colons in the label, so "A: B: Off"
                // gives "A: B".
                toggled -> label.substringBeforeLast(": ")
                radio -> label.drop(3)
                else -> label
            }
            // Splits at the first newline only. "Title\nMore\nText" gives the title "Title" and
            // the subtitle "More\nText".
            val parts = base.split('\n', limit = 2)
            val titleView = TextView(activity).apply {
                text = parts[0]
                textSize = 14f * scale / dm.scaledDensity
                setTextColor(Color.WHITE)
            }
            val subtitleView = TextView(activity).apply {
                // Only plain rows attach this view, so radio and toggle rows do not display a
                // second line.
                text = parts.getOrElse(1) { "" }
                textSize = 11f * scale / dm.scaledDensity
                setTextColor(Color.rgb(163, 169, 173))
            }
            // Rows with a sub-label stack title over subtitle inside ONE focusable row.
            val rowView = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(px(16), px(8), px(16), px(8))
                // Rows whose label has a second line get a taller minimum height, 61 instead of 45
                // base pixels.
                minimumHeight = px(if (parts.size > 1) 61 else 45)
            }
            val radioView = if (radio) {
                RadioButton(activity).apply {
                    isChecked = radioSelected
                    // Not clickable or focusable, so D-pad focus and clicks go to the enclosing
                    // row.
                    isClickable = false
                    isFocusable = false
                    buttonTintList = android.content.res.ColorStateList.valueOf(Color.LTGRAY)
                }
            } else null
            if (radioView != null) {
                val line = LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                }
                line.addView(radioView, LinearLayout.LayoutParams(px(40), px(36)))
                line.addView(titleView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                rowView.addView(line, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            } else if (toggled) {
                val line = LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                }
                line.addView(titleView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                val toggle = Switch(activity).apply {
                    isChecked = checked
                    isClickable = false
                    isFocusable = false
                    // The row carries focus and accessibility; the switch is
                    // only a visual.
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }
                line.addView(toggle)
                rowView.addView(line, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            } else {
                rowView.addView(titleView)
                if (parts.size > 1) rowView.addView(subtitleView)
            }
            // Each row is one focus stop, so the D-pad moves row by row.
            rowView.isFocusable = true
            rowView.isClickable = true
            rowView.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) screen.selected = index
                rowView.background = if (hasFocus) {
                    GradientDrawable().apply {
                        setColor(Color.rgb(224, 226, 228))
                        cornerRadius = px(6).toFloat()
                    }
                } else null
                titleView.setTextColor(if (hasFocus) Color.BLACK else Color.WHITE)
                radioView?.buttonTintList = android.content.res.ColorStateList.valueOf(
                    if (hasFocus) Color.BLACK else Color.LTGRAY
                )
                subtitleView.setTextColor(if (hasFocus) Color.DKGRAY else Color.rgb(163, 169, 173))
            }
            // selected is set before the action, as in the ListView click handler, so a refresh
            // started by the action keeps this row.
            rowView.setOnClickListener {
                screen.selected = index
                screen.action(index)
            }
            list.addView(rowView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        // Focus the preselected row, or else the first focusable one
        val focusChild = list.getChildAt(screen.selected)?.takeIf { it.isFocusable }
            ?: (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.isFocusable }
        // Headings are children too, so getChildAt(selected) is that row. If it is a heading or
        // missing, the first focusable row gets focus instead.
        focusChild?.requestFocus()
    }

    /**
     * Routes the system back key through back(), so it pops a page instead of always closing.
     */
    @Deprecated("Dialog back navigation")
    override fun onBackPressed() = back()

    // Pops to the parent page; closes the panel at the top level.
    fun back() {
        // Only pages below the top need a re-render. With one page left, the panel closes.
        if (stack.size > 1) {
            stack.removeAt(stack.lastIndex)
            render()
        } else {
            dismiss()
        }
    }

    override fun dismiss() {
        // Emptying the stack means the next page() after closing starts a new stack rather than
        // refreshing old pages.
        stack.clear()
        super.dismiss()
    }
}
