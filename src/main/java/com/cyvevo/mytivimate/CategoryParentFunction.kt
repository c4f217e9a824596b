package com.cyvevo.mytivimate

internal class CategoryParentFunction(private val view: GuideView) : (String) -> String? {
    /**
     * Calls categoryParent on the guide view.
     */
    override fun invoke(key: String): String? = view.categoryParent(key)
}
