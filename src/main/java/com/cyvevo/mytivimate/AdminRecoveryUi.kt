package com.cyvevo.mytivimate

import android.app.AlertDialog
import android.content.Context
import android.view.WindowManager
import android.widget.Toast

/** Shows the QR code of a one-time local page where a phone saves a recovery key or resets the Admin PIN. */
internal class AdminRecoveryUi(private val host: MainActivity, private val back: () -> Unit) {
    private var session: AdminRecoverySession? = null
    private var dialog: AlertDialog? = null

    fun show(enroll: Boolean) {
        close()
        if (host.isDestroyed || host.isFinishing) return
        val store = AdminRecoveryStore(host.getSharedPreferences("profile_access", Context.MODE_PRIVATE))
        if (!enroll && !store.ready()) return message("No recovery key saved",
            "No recovery key has been saved for this TV. After you unlock the Admin profile, choose Save recovery key on phone to create one.")
        var started: AdminRecoverySession? = null
        val current = runCatching {
            AdminRecoverySession(siteLocalAddress(), enroll, accept = { proof, pin, confirm -> store.submit(enroll, proof, pin, confirm) }, done = {
                host.runOnUiThread {
                    // A session replaced or closed meanwhile leaves the screen alone.
                    if (session !== started || host.isDestroyed) return@runOnUiThread
                    close()
                    Toast.makeText(host, if (enroll) "Recovery key created · save it from your phone" else "Admin PIN changed", Toast.LENGTH_LONG).show()
                    back()
                }
            })
        }.getOrElse { return message("Phone recovery unavailable", "The TV could not open a local connection. Check the network and try again.") }
        started = current
        session = current
        val url = current.url
        val row = phoneCode(host, url, "Scan with your phone’s camera. Use the same Wi-Fi as this TV.\n\n" +
            (if (enroll) "Enter the current Admin PIN on the page, then save the recovery key it shows."
            else "Enter your saved recovery key and a new Admin PIN (4–8 digits) on the page.") +
            "\n\nThe link closes after 10 minutes, after one use, or when you leave this screen.\n\n$url", "Scan this QR code on your phone")
        open(AlertDialog.Builder(host)
            .setTitle(if (enroll) "Save recovery key on phone" else "Reset Admin PIN")
            .setView(row))
    }

    fun close() {
        session?.close(); session = null
        dialog?.dismiss(); dialog = null
    }

    private fun message(title: String, text: String) = open(AlertDialog.Builder(host).setTitle(title).setMessage(text))

    // Cancel, Back and the message's OK all close the page and return to the caller's screen.
    private fun open(builder: AlertDialog.Builder) {
        val alert = builder.setNegativeButton(if (session == null) "OK" else "Cancel") { _, _ -> close(); back() }
            .setOnCancelListener { close(); back() }.create()
        alert.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        dialog = alert
        alert.show()
    }
}
