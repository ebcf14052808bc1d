/*
 * A Room @Dao interface that has no members to call.
 */
package com.selmevel.rainonleaves.data.dao

import androidx.room.Dao

@Dao
interface MusicDao
