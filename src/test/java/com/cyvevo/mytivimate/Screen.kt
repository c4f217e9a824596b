package com.cyvevo.mytivimate

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** What a person would see: the texts of the activity and its open dialogs, and a screenshot. */
object Screen {
    fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    fun texts(activity: Activity): List<String> =
        (listOf(activity.window.decorView) + dialogs().mapNotNull { it.window?.decorView }).flatMap { texts(it) }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The newest dialog's root view. */
    fun top(): View = dialogs().last().window!!.decorView

    /** The shown texts of the newest dialog (its title, then each row's lines), once it has drawn. */
    fun panelTexts(): List<String> {
        run(100)
        return views(top()).filterIsInstance<TextView>().filter { it.isShown && it.text.isNotBlank() }.map { it.text.toString() }
    }

    /** [view] and every view inside it. */
    fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /** Clicks the newest shown text in the open dialogs that [matches] and can be clicked: as a list item, else through the first clickable view from it up. */
    fun click(matches: (String) -> Boolean) {
        run(100)
        val target = dialogs().reversed().asSequence().flatMap { views(it.window!!.decorView) }.filterIsInstance<TextView>()
            .filter { it.isShown && matches(it.text.toString()) }
            .firstNotNullOf { text -> generateSequence<View>(text) { it.parent as? View }.firstOrNull { it.parent is AdapterView<*> || it.isClickable } }
        (target.parent as? AdapterView<*>)?.let { it.performItemClick(target, it.getPositionForView(target), 0) } ?: target.performClick()
        run(100)
    }

    /** Long OK on the guide's row opens its channel actions. */
    fun longOk(activity: MainActivity) {
        val code = KeyEvent.KEYCODE_DPAD_CENTER
        activity.guide.key(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0))
        activity.guide.key(KeyEvent(0, 1_000, KeyEvent.ACTION_DOWN, code, 1))
        activity.guide.key(KeyEvent(0, 1_100, KeyEvent.ACTION_UP, code, 0))
    }

    /** Runs the main looper until [value] gives a result, for at most [seconds]; the failure tells what is on screen. */
    fun <T : Any> until(activity: Activity, seconds: Int = 30, value: () -> T?): T {
        repeat(seconds * 10) { value()?.let { return it }; run(100) }
        throw AssertionError("Timed out; on screen: ${texts(activity)}")
    }

    /** Repository is a process singleton while each test has its own application: each test calls this for its own repository. */
    fun freshRepository() {
        Repository::class.java.getDeclaredField("sharedInstance").apply { isAccessible = true }.set(null, null)
    }

    /** Runs the main looper for [millis] of clock time, letting background work finish. */
    fun run(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    fun screenshot(activity: Activity, file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        dialogs().mapNotNull { it.window?.decorView }.forEach { view ->
            canvas.save()
            canvas.translate((root.width - view.width) / 2f, (root.height - view.height) / 2f)
            view.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
