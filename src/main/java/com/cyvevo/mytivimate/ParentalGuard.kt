/*
 * Gates actions behind a numeric PIN kept in one SharedPreferences file, and builds the dialogs
 * that set and check it. Callers go through access, unlock or unlockFresh; challenge either runs
 * the action at once while a recent unlock is within the timeout, or shows a dialog whose Unlock
 * button checks the digits against a salted PBKDF2 hash written by setPin. unlockedAt, failures
 * and blockedUntil belong to the instance, so every dialog it opens shares the grace period and
 * the failure count. A prefs file named "profile_access" switches on a private entry mode with
 * PrivatePinInput fields, a PinRingView, secured windows and a chosen PIN length.
 */
package com.cyvevo.mytivimate

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.text.InputType
import android.util.Base64
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class ParentalGuard(
    private val activity: Activity,
    storageContext: Context = activity,
    prefsName: String = "parental"
) {
    /**
     * The prefs file name alone picks the mode; it changes the field type, turns off the picker
     * input, adds help text and the ring, and makes setPin ask for a length.
     */
    private val privateEntry = prefsName == "profile_access"
    val prefs: SharedPreferences = storageContext.getSharedPreferences(prefsName, Activity.MODE_PRIVATE)

    private var unlockedAt = 0L
    private var active: AlertDialog? = null
    private var blockedUntil = 0L
    private var failures = 0
    internal var onForgot: (() -> Unit)? = null
    /**
     * Zeroing unlockedAt means the next challenge must show a dialog even within the timeout.
     */
    fun close() { unlockedAt = 0L; active?.dismiss(); active = null }

    fun enabled() = prefs.getBoolean("enabled", false)
    /**
     * A channel counts as blocked only while the PIN is enabled, so turning it off frees every id
     * in the set without clearing it.
     */
    fun blocked(id: String) = enabled() && (prefs.getStringSet("blocked", emptySet()) ?: emptySet()).contains(id)
    fun access(scope: String, action: () -> Unit) {
        // A boolean stored under the scope name decides whether that scope is guarded; only the
        // "channels" scope passes channel = true, which matters when channels_only is set.
        if (enabled() && prefs.getBoolean(scope, false)) unlock(scope == "channels", action) else action()
    }

    fun unlock(channel: Boolean = false, action: () -> Unit) = challenge(channel, false, "Enter PIN", {}, action)
    fun unlockFresh(cancel: () -> Unit = {}, action: () -> Unit) =
        challenge(false, true, "Admin PIN", cancel, action)
    private fun challenge(
        channel: Boolean,
        fresh: Boolean,
        title: String,
        cancel: () -> Unit,
        action: () -> Unit
    ) {
        // A recent unlock stays valid for the configured number of minutes unless a fresh PIN is required.
        val timeout = prefs.getInt("timeout", 0) * 60_000L
        // The cached unlock is skipped for fresh challenges (unlockFresh) and, with channels_only
        // set, for non-channel ones; for example a timeout of 5 gives 300000 ms, so an unlock 4
        // minutes ago still passes.
        if (!fresh && timeout > 0 && unlockedAt > 0 && SystemClock.elapsedRealtime() - unlockedAt < timeout &&
            (channel || !prefs.getBoolean("channels_only", false))) {
            action()
            return
        }
        val panel = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 8, 24, 8) }
        val pin = pinField("PIN")
        // This cast yields null outside private entry, because pinField builds a plain EditText
        // then.
        val secureInput = pin as? PrivatePinInput
        secureInput?.setLengthLimit(prefs.getInt("pin_length", 4).coerceIn(4, 8))
        val digits = ArrayList<NumberPicker>()

        // Number pickers are used only outside private entry and when input_method is 1; otherwise
        // the typed field is shown.
        val touch = !privateEntry && prefs.getInt("input_method", 0) == 1
        if (touch) {
            val row = LinearLayout(activity)
            val length = prefs.getInt("pin_length", 4).coerceIn(4, 8)

            repeat(length) {
                val number = NumberPicker(activity).apply {
                    minValue = 0; maxValue = 9; wrapSelectorWheel = true
                    descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                }
                digits += number
                row.addView(number, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
            panel.addView(row)
        } else pinInputs(panel, listOf(pin))
        if (privateEntry) privateHelp(panel)

        val status = TextView(activity).apply { setTextColor(android.graphics.Color.RED) }
        panel.addView(status)
        val dialog = AlertDialog.Builder(activity).setTitle(title).setView(panel)
            .setPositiveButton("Unlock", null).setNegativeButton("Cancel") { _, _ -> cancel() }.setOnCancelListener { cancel() }
        if (touch) dialog.setNeutralButton("Keyboard") { _, _ ->
            val old = prefs.getInt("input_method", 0); prefs.edit().putInt("input_method", 0).apply()
            // The stored method is set to 0 only while the new challenge reads it, then restored,
            // so the keyboard choice applies to this one prompt.
            challenge(channel, fresh, title, cancel, action); prefs.edit().putInt("input_method", old).apply()
        }
        // touch is false in private entry, so this button never competes with the Keyboard one.
        if (privateEntry && onForgot != null) dialog.setNeutralButton("Forgot PIN?") { _, _ -> onForgot?.invoke() }
        val alert = dialog.create()
        alert.setOnShowListener {
            // The positive listener is replaced after show so a wrong PIN leaves the dialog open;
            // the builder's own handler would dismiss it.
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Presses during the lockout return early and do not add to failures.
                if (SystemClock.elapsedRealtime() < blockedUntil) { status.text = "Wait before trying again"; return@setOnClickListener }
                // Pickers set to 1, 2, 3 and 4 join into "1234".
                val value = if (touch) digits.joinToString("") { it.value.toString() } else pin.text.toString()
                if (valid(value)) { unlockedAt = SystemClock.elapsedRealtime(); failures = 0; alert.dismiss(); action() }
                else {
                    failures++
                    if (failures >= 5) { blockedUntil = SystemClock.elapsedRealtime() + 30_000L; failures = 0 }
                    status.text = "Incorrect PIN"
                    (pin as? PrivatePinInput)?.clearPrivate() ?: pin.text.clear()
                    digits.forEach { it.value = 0 }
                    pin.requestFocus()
                }
            }
        }
        secureDialog(alert, listOf(pin))
        (pin as? PrivatePinInput)?.setNext { alert.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus() }
        // active is kept so close() can dismiss whatever dialog is open.
        active = alert
        alert.show()
    }

    /**
     * PBKDF2 with HMAC-SHA256, 20000 iterations and a 256-bit key, so the stored hash is 32 bytes.
     */
    private fun hash(pin: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(pin.toCharArray(), salt, 20_000, 256)).encoded

    /**
     * Any exception while decoding or hashing turns into false, so a missing or unreadable record
     * fails the check rather than throwing.
     */
    private fun valid(pin: String) = runCatching {
        val salt = Base64.decode(prefs.getString("salt", ""), Base64.DEFAULT)
        val saved = Base64.decode(prefs.getString("hash", ""), Base64.DEFAULT)
        // MessageDigest.isEqual takes time that does not depend on where the two arrays differ.
        MessageDigest.isEqual(hash(pin, salt), saved)
    }.getOrDefault(false)

    fun setPin(done: () -> Unit) = setPin({}, done)
    fun setPin(cancel: () -> Unit, done: () -> Unit) {
        if (privateEntry) {
            AlertDialog.Builder(activity).setTitle("New Admin PIN · choose length")
                .setItems(Array(5) { "${it + 4} digits" }) { _, n -> showPinSetup(cancel, done, n + 4) }
                .setNegativeButton("Cancel") { _, _ -> cancel() }
                .setOnCancelListener { cancel() }
                .create().apply {
                    secureDialog(this, emptyList())
                    active = this; show()
                }
        } else showPinSetup(cancel, done, 8)
    }

    private fun showPinSetup(cancel: () -> Unit, done: () -> Unit, length: Int) {
        val panel = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 8, 32, 8) }
        val first = setupField(length, if (privateEntry) "New PIN ($length digits)" else "New PIN (4–8 digits)")
        val second = setupField(length, "Confirm PIN")
        pinInputs(panel, listOf(first, second))
        if (privateEntry) privateHelp(panel)
        val dialog = AlertDialog.Builder(activity).setTitle(if (privateEntry) "Admin PIN" else "Change PIN").setView(panel)
            .setPositiveButton("Save", null).setNegativeButton("Cancel") { _, _ -> cancel() }.setOnCancelListener { cancel() }
            .apply { if (privateEntry) setNeutralButton("Start over", null) }.create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val firstPin = first.text.toString()
                val pattern = if (privateEntry) "[0-9]{$length}" else "[0-9]{4,8}"
                if (!firstPin.matches(Regex(pattern)) || firstPin != second.text.toString()) {
                    second.error = if (privateEntry) "Enter matching $length-digit PINs" else "Enter matching PINs of 4–8 digits"; return@setOnClickListener
                }
                // A new 16-byte salt on every save replaces the old one together with the hash.
                val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
                prefs.edit().putString("salt", Base64.encodeToString(salt, Base64.DEFAULT))
                    .putString("hash", Base64.encodeToString(hash(firstPin, salt), Base64.DEFAULT))
                    .putBoolean("enabled", true).putInt("pin_length", firstPin.length).apply()
                // The grace period is cleared so the new PIN must be entered before the next
                // guarded action.
                unlockedAt = 0L; dialog.dismiss(); done()
            }
        }
        secureDialog(dialog, listOf(first, second))
        (first as? PrivatePinInput)?.setNext { second.requestFocus() }
        (second as? PrivatePinInput)?.setNext { dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus() }
        active = dialog; dialog.show()
        // getButton returns a button only once the dialog is shown, hence this after show(); the
        // casts hold because pinField builds PrivatePinInput whenever privateEntry is true.
        if (privateEntry) dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
            (first as PrivatePinInput).clearPrivate(); (second as PrivatePinInput).apply { clearPrivate(); error = null }
            first.requestFocus()
        }
        first.requestFocus()
    }

    private fun setupField(length: Int, label: String): EditText = pinField(label).also { (it as? PrivatePinInput)?.setLengthLimit(length) }

    private fun pinField(label: String): EditText {
        val field = if (privateEntry) PrivatePinInput(activity)
            else EditText(activity).apply { inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD }
        field.hint = label
        return field
    }

    private fun pinInputs(panel: LinearLayout, fields: List<EditText>) {
        // Outside private entry the fields are stacked directly with no ring.
        if (!privateEntry) { fields.forEach(panel::addView); return }
        val row = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        val inputs = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        fields.forEach(inputs::addView)
        val ring = PinRingView(activity)
        // 200 dp converted to pixels; at density 2.0 the ring is 400 px square.
        val size = (200 * activity.resources.displayMetrics.density).toInt()
        row.addView(inputs, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(ring, LinearLayout.LayoutParams(size, size))
        panel.addView(row)
        // Each PrivatePinInput reports its bank to the shared ring, so the ring follows whichever
        // field last changed it.
        fields.filterIsInstance<PrivatePinInput>().forEach { it.setOnBankChanged { bank -> ring.bank = bank.toInt() } }
    }

    private fun privateHelp(panel: LinearLayout) {
        panel.addView(TextView(activity).apply {
            text = "Press a direction or OK to enter the number shown in the circle. Nothing lights up when you enter it.\n" +
                "Hold OK (or press MENU) to switch 0–4 / 5–9. BACK erases; BACK on an empty field cancels. Number keys work directly.\n" +
                "The next field or button is selected when all digits are entered. Press OK on Save or Unlock."
            setPadding(0, 12, 0, 12)
        })
    }

    private fun secureDialog(dialog: AlertDialog, inputs: List<EditText>) {
        if (!privateEntry) return
        // FLAG_SECURE keeps the window out of screenshots and screen recordings, and the soft
        // keyboard is kept hidden.
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        // BACK erases a digit while the focused field has text; the matching key-up is swallowed too.
        var consumedBack = false
        dialog.setOnKeyListener { _, key, event ->
            if (key != KeyEvent.KEYCODE_BACK) return@setOnKeyListener false
            // Only key-up that follows a consumed BACK press is swallowed; it also clears the flag
            // for the next press.
            if (event.action == KeyEvent.ACTION_UP && consumedBack) { consumedBack = false; return@setOnKeyListener true }
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            val focused = dialog.currentFocus as? PrivatePinInput
            when {
                // Repeated key-downs while BACK is held are swallowed without erasing again.
                consumedBack -> true
                // With an empty field the event is not handled, so the dialog's normal BACK
                // handling cancels it.
                focused?.length() ?: 0 > 0 -> {
                    consumedBack = true
                    // Only the first key-down erases, so holding BACK removes one digit.
                    if (event.repeatCount == 0) focused?.erase()
                    true
                }
                else -> false
            }
        }
        dialog.setOnDismissListener {
            inputs.forEach { (it as? PrivatePinInput)?.clearPrivate() }
            // The check keeps a newer dialog that already replaced this one in active.
            if (active == dialog) active = null
        }
    }


    fun toggleChannel(id: String) {
        // The returned set is copied, since the set handed out by getStringSet must not be changed
        // in place.
        val value = (prefs.getStringSet("blocked", emptySet()) ?: emptySet()).toMutableSet()
        // remove reports false when the id was absent, so the id is added; toggling "a" on
        // {"a","b"} leaves {"b"}.
        if (!value.remove(id)) value += id
        prefs.edit().putStringSet("blocked", value).apply()
    }
}
