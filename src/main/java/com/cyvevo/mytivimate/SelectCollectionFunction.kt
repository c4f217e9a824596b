package com.cyvevo.mytivimate

internal class SelectCollectionFunction(private val receiver: GuideView) : (String) -> String? {
    /**
     * Bound reference: calls categoryParent on the GuideView receiver.
     */
    override fun invoke(p1: String): String? = receiver.categoryParent(p1)
}
