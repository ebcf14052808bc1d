/*
 * Room row of the Wallpapers table, Serializable for MediaActionModel's intent extra. With a null
 * localPathWallpaper, the notification falls back to the URL that imagePerDPI picks for the
 * density.
 */
package com.selmevel.rainonleaves.database.EntityModels

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = "Wallpapers")
data class Wallpapers(
    @PrimaryKey val id: String,
    val name: String,
    // A WallpaperType's name.
    val type: String,
    // A downloaded file's path; for a LOCAL wallpaper, a drawable's name.
    val localPathWallpaper: String?,
    // Added by migration3To4.
    val status: Int,
    val wallpaperUrlxxxhdpi: String,
    val wallpaperUrlxxhdpi: String,
    val wallpaperUrlxhdpi: String,
    val wallpaperUrlhdpi: String
) : Serializable
