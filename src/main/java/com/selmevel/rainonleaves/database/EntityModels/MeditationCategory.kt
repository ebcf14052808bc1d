package com.selmevel.rainonleaves.database.EntityModels

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

/**
 * The columns of Meditation_Categories as migration4To5 creates them.
 */
@Entity(tableName = "Meditation_Categories")
data class MeditationCategory(
    @PrimaryKey val pk_meditation_category_id: String,
    val position: Int,
    val time: String,
    val status: Int,
    val name: String,
    val background_image_xxxhdpi: String,
    val background_image_xxhdpi: String,
    val background_image_xhdpi: String,
    val background_image_hdpi: String
) : Serializable
