/*
 * Room row of the Categories table: a text id key and an integer status.
 */
package com.selmevel.rainonleaves.database.EntityModels

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = "Categories")
data class Categories(
    @PrimaryKey val id: String,
    // Added by migration3To4.
    val status: Int
) : Serializable
