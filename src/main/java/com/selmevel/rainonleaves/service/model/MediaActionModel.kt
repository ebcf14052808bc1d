/*
 * Carries a notification button's request together with its music, wallpaper and meditation. As a
 * Serializable it travels in an intent extra. Once the model is built, updateAction is the only
 * way to change its action.
 */
package com.selmevel.rainonleaves.service.model

import com.selmevel.rainonleaves.database.EntityModels.Meditations
import com.selmevel.rainonleaves.database.EntityModels.Musics
import com.selmevel.rainonleaves.database.EntityModels.Wallpapers
import java.io.Serializable

/**
 * What a notification button asks for, and the items it acts on; travels as an intent extra.
 */
class MediaActionModel(
    val target: MediaTarget,
    action: MediaAction,
    val data: Musics?,
    val wallpaper: Wallpapers?,
    val meditation: Meditations?
) : Serializable {

    var action = action
        private set

    fun updateAction(action: MediaAction) {
        this.action = action
    }
}
