/*
 * Shows a search dialog whose query box drives result lists filled in section by section by the
 * host activity. Each keystroke restarts a 450 ms timer before submit(), while the search action,
 * filter buttons, voice input and restore submit at once. Every search bumps generation, and
 * callbacks are dropped unless their captured number still matches and the dialog is showing. An
 * empty query shows recent queries from the profile preferences instead. dismiss() stores the
 * query in that history and cancels all pending work; save() and restore() carry the query, filter
 * and selection between dialog instances.
 */
package com.cyvevo.mytivimate

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

/** Generic results use SearchResultsView with movie/show poster metadata. */
class SearchPanel(private val host: MainActivity, val vodOnly: Boolean, val scope: String? = null) : Dialog(host) {
    private lateinit var query: EditText
    private lateinit var status: TextView
    private lateinit var list: SearchResultsView
    private var rows = emptyList<Result>()
    /**
     * Items received so far for the current query, keyed by section name; rows are rebuilt from
     * this map on every callback.
     */
    private val results = linkedMapOf<String, List<Result>>()
    /**
     * Sections whose latest callback reported failure; their header row gets a retry note until a
     * later callback for that section succeeds.
     */
    private val errors = hashSetOf<String>()
    // Bumped on every new query so callbacks from older searches are ignored.
    private var generation = 0
    /**
     * Set by restore(); once true, show() no longer opens voice search or the soft keyboard on its
     * own.
     */
    private var restoring = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Shared debounce task; callers that submit immediately remove it first so the same query is
     * not searched twice.
     */
    private val pending = Runnable { submit() }
    private var filter = SearchFilter.ALL
    private val filterButtons = linkedMapOf<SearchFilter, Button>()
    private var englishButton: Button? = null
    /**
     * key defaults to the label and is what save() records as the selection; rows without open,
     * such as section headers, do nothing when chosen.
     */
    data class Result(val label: String, val poster: String = "", val subtitle: String = "", val media: Boolean = false, val key: String = label, val open: (() -> Unit)? = null)
    /**
     * profile holds the profile generation at save time; restore() itself does not compare it.
     */
    data class Saved(val query: String, val filter: SearchFilter, val selected: String?, val vodOnly: Boolean, val scope: String?, val profile: Int)

    internal fun save() = Saved(query.text.toString(), filter, list.current()?.key, vodOnly, scope, host.profiles.generation)
    /**
     * restoring and the filter are set before setVoiceQuery so that its submit() uses the restored
     * filter and show() skips the auto keyboard.
     */
    internal fun restore(saved: Saved) { restoring = true; filter = saved.filter; updateFilterLabels(); list.restoreSelection(saved.selected); setVoiceQuery(saved.query) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val box = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(32,20,32,16); setBackgroundColor(Color.rgb(24,28,32)) }
        val input = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        query = EditText(context).apply {
            id = View.generateViewId()
            hint = if (host.kidsMode) "Search approved channels and programs" else when { scope != null -> "Search ${GuideSportsGroups.label(scope)} channels, games and programs"; vodOnly -> "Search movies and shows"; else -> "Search channels, programs, movies and shows" }
            setSingleLine(); setTextColor(Color.WHITE); setHintTextColor(Color.GRAY); imeOptions = EditorInfo.IME_ACTION_SEARCH
        }
        input.addView(query, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        if (!host.kidsMode) input.addView(Button(context).apply { text = "Voice search"; setOnClickListener { host.searchVoice() } })
        box.addView(input)
        box.addView(TextView(context).apply { setTextColor(Color.LTGRAY); text = if (host.kidsMode) "GF75 · approved channels only" else "GF75 only · Select Voice search with OK, then speak" })
        status = TextView(context).apply { setTextColor(Color.LTGRAY); setPadding(0,8,0,12) }; box.addView(status)
        // Kids mode takes precedence over vodOnly, which takes precedence over scope; every
        // restricted list includes ALL.
        val filters = if (host.kidsMode) listOf(SearchFilter.ALL, SearchFilter.CHANNELS)
            else if (vodOnly) listOf(SearchFilter.ALL, SearchFilter.MOVIES, SearchFilter.SHOWS)
            else if (scope != null) listOf(SearchFilter.ALL, SearchFilter.CHANNELS, SearchFilter.GAMES)
            else SearchFilter.entries
        val buttons = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        val buttonScroller = HorizontalScrollView(context).apply { isHorizontalScrollBarEnabled = false; addView(buttons) }
        for (value in filters) {
            buttons.addView(Button(context).apply {
                id = View.generateViewId(); text = value.label; isAllCaps = false
                contentDescription = "Search ${value.label}"
                filterButtons[value] = this
                setOnClickListener { selectFilter(value) }
            })
        }
        // The English-only toggle is offered only outside kids mode and scoped search; it flips
        // the stored flag and reruns the current query right away.
        if (!host.kidsMode && scope == null) buttons.addView(Button(context).apply { id = View.generateViewId(); isAllCaps = false; englishButton = this; setOnClickListener {
            host.repo.prefs.edit().putBoolean("search_english_only", !host.repo.prefs.getBoolean("search_english_only", false)).apply(); updateFilterLabels(); this@SearchPanel.handler.removeCallbacks(pending); submit() } })
        // Index 2 places the filter row after the input row and hint line but before the status
        // text.
        box.addView(buttonScroller, 2)
        // Called when focus leaves the list upward: it returns to the selected filter button, or
        // to the query box if that filter has no button.
        list = SearchResultsView(context) { (filterButtons[filter] ?: query).requestFocus() }.apply { id = View.generateViewId() }
        // first() cannot fail here because every filter list above holds at least ALL.
        query.nextFocusDownId = filterButtons.values.first().id
        filterButtons.values.forEach { button -> button.nextFocusUpId = query.id; button.nextFocusDownId = list.id }
        englishButton?.nextFocusDownId = list.id
        updateFilterLabels()
        box.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(box)
        query.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Bumped per keystroke so results still arriving for the old text are discarded
                // before the debounced submit runs.
                generation++
                host.cancelSearch()
                handler.removeCallbacks(pending)
                handler.postDelayed(pending, 450) } })
        // The keyboard's search action skips the debounce, hides the keyboard and moves focus to
        // the results; returning true consumes the action.
        query.setOnEditorActionListener { _, _, _ ->
            handler.removeCallbacks(pending)
            submit()
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(query.windowToken, 0)
            list.requestFocus(); true }
        history(); window?.setBackgroundDrawableResource(android.R.color.transparent); window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); query.requestFocus()
    }

    /**
     * The dialog takes screen_size percent of each screen dimension, 90 by default; for example,
     * 1920x1080 at 90 gives 1728x972.
     */
    override fun show() { super.show(); val dm = context.resources.displayMetrics; val ratio = host.repo.prefs.getInt("screen_size", 90) / 100f
        // Posted so it runs after the dialog is laid out; a stored voice preference opens voice
        // search instead of the keyboard.
        window?.setLayout((dm.widthPixels * ratio).toInt(), (dm.heightPixels * ratio).toInt()); query.post { if (restoring) return@post; if (!host.kidsMode && host.repo.prefs.getBoolean("search_voice", false)) host.searchVoice()
            else (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(query, InputMethodManager.SHOW_IMPLICIT) } }
    /**
     * Filters without a button in this mode are ignored, which protects restore() and outside
     * callers from selecting a hidden filter.
     */
    internal fun selectFilter(value: SearchFilter) { if (value !in filterButtons) return; filter = value; updateFilterLabels(); handler.removeCallbacks(pending); submit() }
    private fun updateFilterLabels() {
        // Matches the condition under which submit() adds the EN labels note to the status.
        englishButton?.visibility = if (filter in setOf(SearchFilter.ALL, SearchFilter.MOVIES, SearchFilter.SHOWS)) View.VISIBLE else View.GONE
        filterButtons.forEach { (value, button) -> button.text = "${if (value == filter) "●" else "○"} ${value.label}" }
        englishButton?.text = "English only: ${if (host.repo.prefs.getBoolean("search_english_only", false)) "On" else "Off"}"
    }
    fun setQuery(value: String) { query.setText(value); query.setSelection(value.length) }
    fun prepareVoice() {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(query.windowToken, 0)
    }
    /**
     * setQuery fires the text watcher, which schedules pending; removing it leaves only this
     * immediate submit.
     */
    fun setVoiceQuery(value: String) { setQuery(value); handler.removeCallbacks(pending); prepareVoice(); submit(); list.requestFocus() }

    /**
     * Both down and up of the search key are consumed, but it acts only on key up so one press
     * triggers once.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_SEARCH) {
            if (event.action == KeyEvent.ACTION_UP) {
                if (host.kidsMode) query.requestFocus() else host.searchVoice()
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    private fun history() {
        status.text = "Search GF75"
        // Each stored query becomes a row that, when opened, puts the text back in the box and so
        // starts a debounced search.
        rows = if (host.repo.prefs.getBoolean("search_history", true))
            host.profilePrefs.getString("search_recent", "").orEmpty().split('\n')
                .filter { it.isNotBlank() }.map { Result(it) { setQuery(it) } }
        else emptyList()
        render()
    }
    private fun submit() {
        val currentQuery = query.text.toString().trim(); val call = ++generation
        // A blank query still advances generation, so any callbacks from an earlier search are
        // dropped while history is shown.
        if (currentQuery.isBlank()) { history(); return }
        results.clear(); errors.clear(); rows = emptyList(); status.text = "Searching…"; render()
        host.performSearch(currentQuery, vodOnly, scope, filter) { section, items, failed ->
            if (!isShowing || call != generation) return@performSearch
            results[section] = items; if (failed) errors += section else errors -= section
            // Sections appear in this fixed order and only once they have reported; e.g. a failed
            // Movies section with 3 items yields "Movies · 3 · unavailable, retry" followed by
            // those 3 rows.
            rows = listOf("Games", "Channels", "TV programs", "Movies", "Shows")
                .filter(results::containsKey).flatMap { key ->
                    listOf(Result("$key · ${results[key].orEmpty().size}${if (key in errors) " · unavailable, retry" else ""}")) + results[key].orEmpty() }
            status.text = "GF75 results for “$currentQuery”" + if (host.repo.prefs.getBoolean("search_english_only", false) && scope == null && !host.kidsMode && filter in setOf(SearchFilter.ALL, SearchFilter.MOVIES, SearchFilter.SHOWS)) " · EN labels only" else ""
            render()
        }
    }
    private fun render() = list.results(rows)
    /**
     * Moves the query to the front of the history, removes its older copy and keeps 20 entries;
     * e.g. history "a, b" and query "b" becomes "b, a".
     */
    fun remember() { val currentQuery = query.text.toString().trim(); if (currentQuery.isBlank() || !host.repo.prefs.getBoolean("search_history", true)) return
        val existing = host.profilePrefs.getString("search_recent", "").orEmpty()
            .split('\n').filter { it.isNotBlank() && it != currentQuery }
        host.profilePrefs.edit().putString("search_recent", (listOf(currentQuery) + existing).take(20).joinToString("\n")).apply() }
    /**
     * The isInitialized checks cover dismissal before onCreate ran; generation is bumped so late
     * callbacks are dropped, and every handler task, including pending, is removed.
     */
    override fun dismiss() { if (::query.isInitialized) remember(); if (::list.isInitialized) list.close(); ++generation; host.cancelSearch(); handler.removeCallbacksAndMessages(null); super.dismiss() }
}
