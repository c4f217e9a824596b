package com.cyvevo.mytivimate

import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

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
            AdminRecoverySession(address(), enroll, accept = { p, n, c -> store.submit(enroll, p, n, c) }, done = {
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
        val matrix = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 360, 360)
        val qr = Bitmap.createBitmap(360, 360, Bitmap.Config.ARGB_8888)
        val pixels = IntArray(360 * 360) { index ->
            if (matrix[index % 360, index / 360]) Color.BLACK else Color.WHITE
        }
        qr.setPixels(pixels, 0, 360, 0, 0, 360, 360)
        val row = LinearLayout(host).apply { orientation = LinearLayout.HORIZONTAL; setPadding(24, 12, 24, 12) }
        row.addView(ImageView(host).apply {
            setImageBitmap(qr)
            contentDescription = "Scan this QR code on your phone"
        }, LinearLayout.LayoutParams(360, 360))
        row.addView(TextView(host).apply {
            text = "Scan with your phone’s camera. Use the same Wi-Fi as this TV.\n\n" +
                (if (enroll) "Enter the current Admin PIN on the page, then save the recovery key it shows."
                else "Enter your saved recovery key and a new Admin PIN (4–8 digits) on the page.") +
                "\n\nThe link closes after 10 minutes, after one use, or when you leave this screen.\n\n$url"
            textSize = 19f; setPadding(22, 12, 12, 12)
        }, LinearLayout.LayoutParams(390, ViewGroup.LayoutParams.WRAP_CONTENT))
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
        val value = builder.setNegativeButton(if (session == null) "OK" else "Cancel") { _, _ -> close(); back() }
            .setOnCancelListener { close(); back() }.create()
        value.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        dialog = value
        value.show()
    }

    // The TV's site-local IPv4 address; IPv6 would break the page's Host check.
    private fun address(): InetAddress = runCatching {
        NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }.firstOrNull { it is Inet4Address && it.isSiteLocalAddress }
    }.getOrNull() ?: InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1))
}
