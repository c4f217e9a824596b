/*
 * Shows a full-screen first-run dialog with three choices: add a playlist, open the sample guide,
 * or postpone. The views are built in code, with a dark root frame centring a column of three text
 * lines above a row of equal-width buttons. Every button dismisses the dialog before it runs its
 * callback, and "Later" runs nothing. Focus changes restyle a button so the focused one stands
 * out.
 */
package com.cyvevo.mytivimate

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

class WelcomePanel(
    context: Context,
    add: () -> Unit,
    demo: () -> Unit
) : Dialog(context, android.R.style.Theme_Material_NoActionBar_Fullscreen) {

    init {
        val root = FrameLayout(context).apply {
            setBackgroundColor(Color.rgb(17, 23, 32))
        }
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        // The column is 72% of the screen width. On a 1920 px display that is 1382 px, because
        // 1382.4 is truncated by toInt.
        val width = (context.resources.displayMetrics.widthPixels * 0.72).toInt()
        root.addView(content, FrameLayout.LayoutParams(
            width,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        ))

        content.addView(text(context, "Welcome to GF75", 30f))
        content.addView(text(context, "Add your TV provider to start watching, or explore the sample guide.", 19f))
        content.addView(text(
            context,
            "GF75 is a player. Channels come from your own provider.\nThe sample guide has example listings and no playable video.",
            15f
        ))
        val actions = LinearLayout(context).apply {
            gravity = Gravity.CENTER
        }
        val addButton = button(context, actions, "Add my playlist", "welcome-add", add)
        button(context, actions, "Try sample guide", "welcome-demo", demo)
        button(context, actions, "Later", "welcome-later", {})
        content.addView(actions)
        setContentView(root)
        setCancelable(true)
        // This runs once the dialog is shown and its window exists. It stretches the window to
        // fill the screen and gives the add button the initial focus.
        setOnShowListener {
            window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            addButton.requestFocus()
        }
    }

    private fun text(context: Context, value: String, size: Float): TextView =
        TextView(context).apply {
            text = value
            textSize = size
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            setPadding(12, 12, 12, 12)
        }

    private fun button(
        context: Context,
        row: LinearLayout,
        label: String,
        tag: String,
        action: () -> Unit
    ): Button = Button(context).apply {
        text = label
        // The tag gives each button a fixed identifier that is separate from its visible label.
        this.tag = tag
        isAllCaps = false
        setOnClickListener {
            // Dismissing before the action means the dialog closes whichever button is pressed,
            // even the no-op "Later".
            dismiss()
            action()
        }
        styleButton(this, false)
        setOnFocusChangeListener { _, hasFocus -> styleButton(this, hasFocus) }
        // A width of 0 with weight 1 shares the row equally among the buttons.
        row.addView(this, LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1f
        ))
    }

    /**
     * Replaces the background drawable on every focus change. A focused button gets a light fill,
     * black text and a blue 3 px stroke. An unfocused button gets a dark fill, white text and a
     * transparent stroke of the same width.
     */
    private fun styleButton(button: Button, focused: Boolean) {
        button.setTextColor(if (focused) Color.BLACK else Color.WHITE)
        button.background = GradientDrawable().apply {
            cornerRadius = 12f
            setColor(if (focused) Color.rgb(225, 239, 250) else Color.rgb(48, 60, 75))
            setStroke(3, if (focused) Color.rgb(98, 194, 255) else Color.TRANSPARENT)
        }
    }
}
