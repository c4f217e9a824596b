package com.cyvevo.mytivimate

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

/** The QR code of a phone link with its instructions beside it, as the TV's phone dialogs show it. */
internal fun phoneCode(context: Context, url: String, instructions: String, description: String): LinearLayout {
    val matrix = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 360, 360)
    val qr = Bitmap.createBitmap(360, 360, Bitmap.Config.ARGB_8888)
    // Row-major fill: index % 360 is the column and index / 360 is the row, giving 360 × 360 = 129,600 pixels.
    val pixels = IntArray(360 * 360) { index ->
        if (matrix[index % 360, index / 360]) Color.BLACK else Color.WHITE
    }
    qr.setPixels(pixels, 0, 360, 0, 0, 360, 360)
    val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; setPadding(24, 12, 24, 12) }
    row.addView(ImageView(context).apply {
        setImageBitmap(qr)
        contentDescription = description
    }, LinearLayout.LayoutParams(360, 360))
    row.addView(TextView(context).apply {
        text = instructions
        textSize = 19f; setPadding(22, 12, 12, 12)
    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    return row
}

// The TV's site-local IPv4 address, else loopback; IPv6 would break the local pages' Host check.
internal fun siteLocalAddress(): InetAddress = runCatching {
    NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }
        .flatMap { it.inetAddresses.toList() }.firstOrNull { it is Inet4Address && it.isSiteLocalAddress }
}.getOrNull() ?: InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1))
