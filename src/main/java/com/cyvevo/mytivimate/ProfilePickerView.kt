/*
 * Builds a full-screen, D-pad driven profile chooser: a header stack, a horizontal row of profile
 * cards, a row of action buttons and a key hint line. Callers fill it by calling cards and action
 * after construction; both append views into rows created once in the fields. Each card's tag and
 * each button's tag come from the caller, and focusCard looks these tags up across the whole view
 * tree to place initial focus. Selection runs the lambda carried by the card or button.
 */
package com.cyvevo.mytivimate

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

class ProfilePickerView(context: Context, title: String, subtitle: String) : LinearLayout(context) {
    private val cards = LinearLayout(context).apply {
        gravity = Gravity.CENTER
        orientation = HORIZONTAL
    }
    private val carousel = HorizontalScrollView(context).apply {
        isFillViewport = true
        isHorizontalScrollBarEnabled = true
        // The scroll containers take no focus themselves, so D-pad focus lands directly on the
        // cards and buttons inside them.
        isFocusable = false
        addView(cards, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
    }
    private val actions = LinearLayout(context).apply {
        gravity = Gravity.CENTER
        orientation = HORIZONTAL
    }
    private val actionScroll = HorizontalScrollView(context).apply {
        isFillViewport = true
        isHorizontalScrollBarEnabled = true
        isFocusable = false
        addView(actions, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
    }
    private val white = Color.rgb(244, 247, 252)

    /**
     * tagValue becomes the card view's tag, which focusCard searches for; action runs when the
     * card is clicked.
     */
    data class Card(
        val tagValue: String,
        val name: String,
        val detail: String,
        val avatar: String,
        val action: () -> Unit
    )

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(dp(30), dp(24), dp(30), dp(24))
        setBackgroundColor(Color.rgb(14, 20, 30))
        addView(TextView(context).apply {
            text = "GF75"
            textSize = 17f
            setTextColor(Color.rgb(104, 176, 226))
            gravity = Gravity.CENTER
        }, LayoutParams(LayoutParams.MATCH_PARENT, dp(28)))
        addView(TextView(context).apply {
            text = title
            textSize = 32f
            setTextColor(white)
            gravity = Gravity.CENTER
        }, LayoutParams(LayoutParams.MATCH_PARENT, dp(64)))
        addView(TextView(context).apply {
            text = subtitle
            textSize = 15f
            setTextColor(Color.rgb(168, 181, 197))
            gravity = Gravity.CENTER
        }, LayoutParams(LayoutParams.MATCH_PARENT, dp(40)))
        // A height of 0 with weight 1 gives the card carousel all vertical space left after the
        // fixed-height rows.
        addView(carousel, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(actionScroll, LayoutParams(LayoutParams.MATCH_PARENT, dp(56)))
        addView(TextView(context).apply {
            text = "LEFT / RIGHT  Choose     DOWN  Options     OK  Select"
            textSize = 13f
            setTextColor(Color.rgb(142, 157, 177))
            gravity = Gravity.CENTER
        }, LayoutParams(LayoutParams.MATCH_PARENT, dp(32)))
    }

    /**
     * Converts dp to pixels and truncates, so at density 1.5 dp(116) is 174 and dp(1) is 1.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * Appends one card per item after any cards already present; it never removes earlier ones.
     */
    fun cards(items: List<Card>) {
        items.forEach { item ->
            val card = LinearLayout(context).apply {
                tag = item.tagValue
                orientation = VERTICAL
                gravity = Gravity.CENTER
                setPadding(dp(12), dp(14), dp(12), dp(14))
                isFocusable = true
                isClickable = true
                // The card carries the combined description and its children opt out of
                // accessibility, so a screen reader announces the card as one item.
                contentDescription = "${item.name}, ${item.detail}"
                setOnClickListener { item.action() }
                addView(ProfileAvatarView(context, item.avatar).apply {
                    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                }, LayoutParams(dp(116), dp(116)))
                addView(TextView(context).apply {
                    text = item.name
                    textSize = 20f
                    setTextColor(white)
                    gravity = Gravity.CENTER
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                }, LayoutParams(LayoutParams.MATCH_PARENT, dp(42)))
                addView(TextView(context).apply {
                    text = item.detail
                    textSize = 13f
                    setTextColor(Color.rgb(177, 192, 211))
                    gravity = Gravity.CENTER
                    maxLines = 2
                    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                }, LayoutParams(LayoutParams.MATCH_PARENT, dp(42)))
                // Swaps in a fresh drawable: when focused, a filled 14dp-rounded box with a 2dp
                // white border, otherwise fully transparent.
                fun style(focused: Boolean) {
                    background = GradientDrawable().apply {
                        cornerRadius = dp(14).toFloat()
                        setColor(if (focused) Color.rgb(35, 49, 68) else Color.TRANSPARENT)
                        setStroke(dp(2), if (focused) white else Color.TRANSPARENT)
                    }
                }
                // Sets the unfocused look before any focus event, so cards never show a default
                // background.
                style(false)
                setOnFocusChangeListener { _, focused -> style(focused) }
            }
            cards.addView(card, LayoutParams(dp(210), dp(250)).apply {
                setMargins(dp(10), 0, dp(10), 0)
            })
        }
    }

    /**
     * Adds the button to the action row right away and returns it so the caller can adjust it
     * further.
     */
    fun action(label: String, tagValue: String, run: () -> Unit): Button {
        return Button(context).apply {
            text = label
            tag = tagValue
            textSize = 15f
            isAllCaps = false
            setOnClickListener { run() }
            actions.addView(this, LayoutParams(dp(210), dp(48)).apply { setMargins(dp(6), 0, dp(6), 0) })
        }
    }

    /**
     * Searches the whole picker, so a matching action button can also take focus; with no match it
     * falls back to the first card, and with no cards nothing happens.
     */
    fun focusCard(tagValue: String) {
        (findViewWithTag<View>(tagValue) ?: cards.getChildAt(0))?.requestFocus()
    }
}
