/*
 * Room row for one meditation, linked to its Meditation_Categories row by a foreign key on
 * fk_meditation_category_id. It is Serializable so that MediaActionModel can carry it in an intent
 * extra, and imagePerDPI reads its four wallpaper URLs.
 */
package com.selmevel.rainonleaves.database.EntityModels

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey
import java.io.Serializable

/**
 * The columns of Meditations as migration4To5 creates them.
 */
@Entity(
    tableName = "Meditations",
    foreignKeys = [ForeignKey(
        entity = MeditationCategory::class,
        parentColumns = ["pk_meditation_category_id"],
        childColumns = ["fk_meditation_category_id"]
    )]
)
/**
 * The constructor takes all 21 fields by position, and NotificationHelperTest passes them in this
 * order, so reordering the fields silently shifts the values that callers pass.
 */
data class Meditations(
    @PrimaryKey val pk_meditation_id: String,
    val fk_meditation_category_id: String,
    val categoryName: String,
    val name: String,
    val position: Int,
    val price: Float,
    val soundUrlOgg: String,
    val status: Int,
    val time: String,
    val type: String,
    val wallpaperUrlxxxhdpi: String,
    val wallpaperUrlxxhdpi: String,
    val wallpaperUrlxhdpi: String,
    val wallpaperUrlhdpi: String,
    val isPlaying: Boolean,
    val isRewarded: Boolean,
    val isSelected: Boolean,
    val localPathMeditationWallpaper: String,
    val localPathMeditation: String,
    val progress: Int,
    val isBuffering: Boolean
) : Serializable
