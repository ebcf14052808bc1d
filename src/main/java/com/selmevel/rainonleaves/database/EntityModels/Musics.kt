/*
 * Room row of the Musics table; it is Serializable so that MediaActionModel can carry a track
 * inside a notification intent.
 */
package com.selmevel.rainonleaves.database.EntityModels

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = "Musics")
data class Musics(
    @PrimaryKey val id: String,
    val name: String,
    val categoryId: String?,
    // Added by migration2To3.
    val isRewarded: Boolean
) : Serializable
