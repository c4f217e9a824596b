/*
 * Puts a license dialog over the activity and polls the license client once per second on the main
 * thread. Each tick refreshes when due and stops playback once access is lost, opening the dialog
 * if none is shown. While a pairing code is live, it polls every five seconds. update then
 * rewrites the dialog's text and buttons from the client's state. start begins the loop, while
 * pause and close stop it and record a clock checkpoint.
 */
package com.cyvevo.mytivimate.licensing

import android.app.Activity
import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.LinearLayout
import android.widget.TextView

class LicenseScreen(
  private val activity: Activity,
  private val stopPlayback: () -> Unit
) {
  private val client by lazy { LicenseClient.get(activity) }
  private val handler = Handler(Looper.getMainLooper())
  private var dialog: AlertDialog? = null
  private var description: TextView? = null
  private var purchase: TextView? = null
  /**
   * True when the user opened the dialog. Otherwise update dismisses the dialog as soon as access
   * is allowed again.
   */
  private var managing = false
  /**
   * Elapsed-realtime moment before which no pairing poll is sent.
   */
  private var nextPoll = 0L
  private val tick = object : Runnable {
    override fun run() {
      if (activity.isDestroyed || activity.isFinishing) return
      client.refreshIfDue(::update)
      if (!client.allowed()) {
        stopPlayback()
        if (dialog == null) show(manage = false)
      }
      if (
        client.pairingCode.isNotBlank() &&
        SystemClock.elapsedRealtime() < client.pairingUntil &&
        SystemClock.elapsedRealtime() >= nextPoll
      ) {
        nextPoll = SystemClock.elapsedRealtime() + 5_000L
        client.request("refresh", ::update)
      }
      update()
      // The tick reposts itself, so start removes any pending tick first and only one loop runs.
      handler.postDelayed(this, 1_000L)
    }
  }

  fun start() {
    handler.removeCallbacks(tick)
    handler.post(tick)
  }

  /**
   * Returns false after stopping playback and opening the blocking dialog, so callers can refuse
   * to play.
   */
  fun allowed(): Boolean {
    if (client.allowed()) return true
    stopPlayback()
    show(manage = false)
    return false
  }

  fun show(manage: Boolean = true) {
    // Only one dialog exists at a time. The dismiss listener clears these fields so that a later
    // call can build a new one.
    if (dialog != null) return
    managing = manage
    val body = LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(32, 16, 32, 16)
    }
    description = TextView(activity).apply {
      textSize = 18f
      body.addView(this)
    }
    purchase = TextView(activity).apply {
      textSize = 19f
      setPadding(0, 18, 0, 12)
      body.addView(this)
    }
    dialog = AlertDialog.Builder(activity)
      .setTitle("GF75 access")
      .setView(body)
      .setPositiveButton(
        if (client.access() == Access.NOT_STARTED) {
          "Start my free week"
        } else {
          "Check access"
        },
        null
      )
      .setNeutralButton("Buy or restore", null)
      .setNegativeButton(if (client.allowed()) "Back" else "Exit") { _, _ ->
        if (!client.allowed()) activity.finish()
      }
      .setCancelable(client.allowed())
      .create().also {
        it.setOnDismissListener {
          dialog = null
          description = null
          purchase = null
        }
        it.show()
      }
    // The click listener is replaced after show, so the dialog stays open while the request runs
    // instead of being dismissed by the builder's default handling.
    dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
      description?.text = "Checking access…"
      client.request(
        if (client.access() == Access.NOT_STARTED) "start-trial" else "refresh",
        ::update
      )
    }
    dialog?.getButton(AlertDialog.BUTTON_NEUTRAL)?.setOnClickListener {
      description?.text = "Getting your activation code…"
      client.request("pair", ::update)
    }
    update()
  }

  private fun update() {
    if (activity.isDestroyed || activity.isFinishing) return
    if (!managing && client.allowed()) {
      dialog?.dismiss()
      return
    }
    description?.text = buildString {
      append(client.summary())
      append("\n\n$20 USD for 365 days on up to 5 TVs. ")
      append("No automatic renewal.\n")
      append("Your own TV service is required.")
      client.error.takeIf { it.isNotBlank() }?.let {
        append("\n\n")
        append(it)
      }
    }
    purchase?.text = if (
      client.pairingCode.isNotBlank() &&
      SystemClock.elapsedRealtime() < client.pairingUntil
    ) {
      val site = "https://licensing.example"
        .removePrefix("https://")
      val code = client.pairingCode
        .chunked(4)
        .joinToString(" ")
      // Counts whole minutes left plus one. With 90,000 ms left it shows 2 min, and it never shows
      // 0 while the code is live.
      val minutes = (
        client.pairingUntil -
          SystemClock.elapsedRealtime()
      ) / 60_000 + 1
      val tvId = client.deviceId.take(8).uppercase()
      buildString {
        append("On your phone or computer:\n")
        append(site)
        append("/activate\n\nCode: ")
        append(code)
        append("\nThis code expires in ")
        append(minutes)
        append(" min.\nTV ")
        append(tvId)
      }
    } else {
      "Choose Buy or restore to activate a purchase."
    }
    // The cancelable flag and the Exit label follow current access, since access can change while
    // the dialog is open.
    dialog?.setCancelable(client.allowed())
    dialog?.getButton(AlertDialog.BUTTON_NEGATIVE)?.text =
      if (client.allowed()) "Back" else "Exit"
  }

  fun checkpoint() = client.checkpoint()

  fun pause() {
    handler.removeCallbacks(tick)
    // Stops polling, then records a clock checkpoint through the client.
    checkpoint()
  }

  fun close() {
    // Clears every pending callback on this handler, not only the tick.
    handler.removeCallbacksAndMessages(null)
    dialog?.dismiss()
    checkpoint()
  }
}
