/*
 * The model extra supplies only the items to show. Which notification replaces the old one is
 * chosen by the action string "play", "pause" or "stop"; any other action posts nothing. Both
 * builders come from NotificationHelper, and posting under the shared NOTIFICATION_ID replaces
 * whatever is shown under that id.
 */
package com.selmevel.rainonleaves.notification.receiver

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.selmevel.rainonleaves.notification.helper.NotificationHelper
import com.selmevel.rainonleaves.service.model.MediaAction
import com.selmevel.rainonleaves.service.model.MediaActionModel

/**
 * Receives the media notification's buttons and posts the notification of the new state in its
 * place. The state comes from the intent action: NotificationHelper changes the model's action
 * after the toggle's PendingIntent is made.
 */
class NotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val helper = NotificationHelper(context)
        // If the extra is missing, model is null, and a play or pause notification is still built
        // with null for the music, wallpaper and meditation.
        val model = intent.getSerializableExtra("mediaActionModel") as MediaActionModel?
        val notification = when (intent.action) {
            "play" -> helper.buildMediaNotification(MediaAction.PLAY_MEDIA, model?.data, model?.wallpaper, model?.meditation)
            "pause" -> helper.buildMediaNotification(MediaAction.PAUSE_MEDIA, model?.data, model?.wallpaper, model?.meditation)
            "stop" -> helper.buildMainNotification()
            else -> return
        }
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    companion object {
        /**
         * Every post uses this one id, so each new notification replaces the last; tests read the
         * shown notification by it.
         */
        const val NOTIFICATION_ID = 1
    }
}
