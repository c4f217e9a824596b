package com.cyvevo.mytivimate

/**
 * Defers a guide search, capturing its request number, filters and profile generation when built.
 */
internal class SearchGuideTask(private val request: Int, private val activity: MainActivity, private val scope: String, private val vodOnly: Boolean, private val filter: SearchFilter, private val profileGeneration: Int, private val textMatch: SearchText.Query, private val deliver: Function3<String, List<SearchPanel.Result>, Boolean, Unit>) : Function0<Unit> {
    override fun invoke() {
        MainActivity.searchGuide(request, activity, scope, vodOnly, filter, profileGeneration, textMatch, deliver)
    }
}
