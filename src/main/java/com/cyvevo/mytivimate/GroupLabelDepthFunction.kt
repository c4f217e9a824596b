package com.cyvevo.mytivimate

import kotlin.jvm.internal.FunctionReferenceImpl

private class GroupLabelDepthFunction(receiver: Any?) :
    FunctionReferenceImpl(
        1,
        receiver,
        GuideView::class.java,
        "categoryParent",
        "categoryParent(Ljava/lang/String;)Ljava/lang/String;",
        0,
    ),
    Function1<String, String> {
    /**
     * Bound reference: calls categoryParent on the GuideView receiver, so any other receiver type
     * fails the cast.
     */
    override fun invoke(p1: String): String = (receiver as GuideView).categoryParent(p1)
}
