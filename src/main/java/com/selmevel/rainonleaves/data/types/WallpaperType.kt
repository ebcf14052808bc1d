/*
 * Names the kinds of wallpaper; a LOCAL one names an app drawable.
 */
package com.selmevel.rainonleaves.data.types

/**
 * Compared by name with Wallpapers.type.
 */
enum class WallpaperType {
    LOCAL
}
