/*
 * Chooses the image URL that matches the screen density for a wallpaper or meditation; both public
 * overloads pass their four URL fields to one private chooser.
 */
package com.selmevel.rainonleaves.database.EntityModels

import android.content.Context
import android.util.DisplayMetrics

/**
 * The wallpaper's image URL for the screen's density.
 */
fun imagePerDPI(wallpaper: Wallpapers, context: Context): String = imagePerDPI(
    context, wallpaper.wallpaperUrlxxxhdpi, wallpaper.wallpaperUrlxxhdpi, wallpaper.wallpaperUrlxhdpi, wallpaper.wallpaperUrlhdpi
)

/**
 * The meditation's image URL for the screen's density.
 */
fun imagePerDPI(meditation: Meditations, context: Context): String = imagePerDPI(
    context, meditation.wallpaperUrlxxxhdpi, meditation.wallpaperUrlxxhdpi, meditation.wallpaperUrlxhdpi, meditation.wallpaperUrlhdpi
)

private fun imagePerDPI(context: Context, xxxhdpi: String, xxhdpi: String, xhdpi: String, hdpi: String): String {
    val densityDpi = context.resources.displayMetrics.densityDpi
    // Buckets are tried from the highest down: 480 dpi misses XXXHIGH (640) but meets XXHIGH, so
    // it gets the xxhdpi URL; anything below 320, even mdpi, gets the hdpi URL.
    return when {
        densityDpi >= DisplayMetrics.DENSITY_XXXHIGH -> xxxhdpi
        densityDpi >= DisplayMetrics.DENSITY_XXHIGH -> xxhdpi
        densityDpi >= DisplayMetrics.DENSITY_XHIGH -> xhdpi
        else -> hdpi
    }
}
