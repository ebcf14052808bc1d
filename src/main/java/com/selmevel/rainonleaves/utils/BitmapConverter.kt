/*
 * Finds a bitmap's most frequent pixel colour by counting every ARGB value across all pixels.
 */
package com.selmevel.rainonleaves.utils

import android.graphics.Bitmap
import androidx.core.app.NotificationCompat

class BitmapConverter {

    /**
     * The colour that covers most of the bitmap; COLOR_DEFAULT when there is no bitmap.
     */
    fun getDominantColor(bitmap: Bitmap?): Int {
        if (bitmap == null) return NotificationCompat.COLOR_DEFAULT
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // Only exact ARGB values count together, so near shades are tallied apart; on a tie,
        // maxByOrNull keeps the first colour it meets.
        return pixels.asIterable().groupingBy { it }.eachCount().maxByOrNull { it.value }!!.key
    }
}
