/*
 * Builds the app's notifications: a media-control notification for playing music, wallpaper or
 * meditation content, and a plain one that opens the dashboard. Both builders first make sure the
 * low-importance channel exists on Android O and later, then fill a NotificationCompat builder on
 * that channel id. The media notification attaches two broadcast actions for NotificationReceiver,
 * each carrying a MediaActionModel with the action the receiver should apply. It takes its large
 * icon, title and accent color from whichever of wallpaper, music or meditation was passed,
 * checked in that order.
 */
package com.selmevel.rainonleaves.notification.helper

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import com.selmevel.rainonleaves.utils.BitmapConverter
import com.selmevel.rainonleaves.database.EntityModels.Meditations
import com.selmevel.rainonleaves.database.EntityModels.Musics
import com.selmevel.rainonleaves.database.EntityModels.Wallpapers
import com.selmevel.rainonleaves.database.EntityModels.imagePerDPI
import com.selmevel.rainonleaves.notification.receiver.NotificationReceiver
import com.selmevel.rainonleaves.service.model.MediaAction
import com.selmevel.rainonleaves.service.model.MediaActionModel
import com.selmevel.rainonleaves.service.model.MediaTarget
import com.selmevel.rainonleaves.ui.dashboard.DashboardActivity
import com.selmevel.rainonleaves.data.types.WallpaperType
import com.selmevel.rainonleaves.R

class NotificationHelper(private var context: Context) {

    /**
     * The channel's name as shown in system settings; channelId ties every notification built here
     * to that one channel.
     */
    private var appName: String = "Rain On Leaves"
    private var channelId: String = "com.selmevel.rainonleaves"
    private val bitmapConverter = BitmapConverter()

    /**
     * Registering a channel whose id already exists does not add a second one, so this runs before
     * each build without piling up channels.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel() {
        val channel = NotificationChannel(channelId, appName, NotificationManager.IMPORTANCE_LOW)
        channel.setSound(Uri.parse(""), channel.audioAttributes)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }


    /**
     * action is the state the media has just entered, and the toggle button offers the opposite.
     * For PLAY_MEDIA it shows a pause button whose broadcast carries PAUSE_MEDIA. When several of
     * data, wallpaper and meditation are given, wallpaper wins for icon, title and color, then
     * music, then meditation.
     */
    fun buildMediaNotification(action: MediaAction, data: Musics? = null, wallpaper: Wallpapers? = null, meditation: Meditations? = null): Notification {
        val intent = Intent(context, DashboardActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, 0)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        }
        val notificationBuilder = NotificationCompat.Builder(context, channelId)

        var text = context.getString(R.string.str_notification_play)
        var iconId: Int

        // The toggle and stop intents carry different string actions, which makes them distinct
        // PendingIntents even though both use request code 1. FLAG_UPDATE_CURRENT then replaces
        // the extras of an earlier one that has the same action.
        val intentReceiver = Intent(context, NotificationReceiver::class.java)
        var mediaActionModel: MediaActionModel? = null
        when (action) {
            MediaAction.PAUSE_MEDIA -> {
                intentReceiver.action = "play"
                text = context.getString(R.string.str_notification_play)
                iconId = R.drawable.exo_notification_play
                mediaActionModel = MediaActionModel(MediaTarget.BOTH, MediaAction.PLAY_MEDIA, data, wallpaper, meditation)
            }
            MediaAction.PLAY_MEDIA -> {
                intentReceiver.action = "pause"
                text = context.getString(R.string.str_notification_pause)
                iconId = R.drawable.exo_notification_pause
                mediaActionModel = MediaActionModel(MediaTarget.BOTH, MediaAction.PAUSE_MEDIA, data, wallpaper, meditation)
            }
            // STOP_MEDIA leaves the intent's action unset and the label at the default play
            // string, while its model asks the receiver to stop.
            MediaAction.STOP_MEDIA -> {
                mediaActionModel = MediaActionModel(MediaTarget.BOTH, MediaAction.STOP_MEDIA, data, wallpaper, meditation)
                iconId = R.drawable.exo_notification_play
            }
        }
        intentReceiver.putExtra("mediaActionModel", mediaActionModel)
        val pendingIntentPlay = PendingIntent.getBroadcast(context, 1, intentReceiver, PendingIntent.FLAG_UPDATE_CURRENT)
        notificationBuilder.addAction(iconId, text, pendingIntentPlay)

        val intentReceiverStop = Intent(context, NotificationReceiver::class.java)
        intentReceiverStop.action = "stop"
        // The same model object is switched to STOP_MEDIA for the second button, so the Stop
        // broadcast asks the receiver to stop whatever the current state.
        mediaActionModel.updateAction(MediaAction.STOP_MEDIA)
        intentReceiverStop.putExtra("mediaActionModel", mediaActionModel)
        val pendingIntentStop = PendingIntent.getBroadcast(context, 1, intentReceiverStop, PendingIntent.FLAG_UPDATE_CURRENT)
        notificationBuilder.addAction(R.drawable.exo_controls_stop, "Stop", pendingIntentStop)


        notificationBuilder.setContentIntent(pendingIntent)
        notificationBuilder.setOngoing(true)
        notificationBuilder.setSmallIcon(R.drawable.exo_notification_smallicon)

        notificationBuilder.setShowWhen(true)
        // Indexes 0 and 1 are the toggle and Stop actions in the order they were added, so both
        // stay visible in the collapsed media view.
        val showingActions = intArrayOf(0, 1)
        val mediaStyle = androidx.media.app.NotificationCompat.MediaStyle()
        mediaStyle.setShowActionsInCompactView(*showingActions)
        notificationBuilder.setStyle(mediaStyle)


        // A downloaded wallpaper or meditation image is read from its local path; otherwise from
        // the path imagePerDPI returns. A LOCAL wallpaper's local path names a drawable. Music uses
        // the launcher icon. decodeFile returns null for an unreadable file, which leaves no large
        // icon.
        val largeIcon: Bitmap? =
            if (wallpaper != null) {
                if (wallpaper.localPathWallpaper.isNullOrEmpty()) {
                    BitmapFactory.decodeFile(imagePerDPI(wallpaper, context))
                }
                else if (wallpaper.type == WallpaperType.LOCAL.name) {
                    BitmapFactory.decodeResource(context.resources, context.resources.getIdentifier(wallpaper.localPathWallpaper, "drawable", context.packageName))
                }
                else {
                    BitmapFactory.decodeFile(wallpaper.localPathWallpaper)
                }
            }
            else if (data != null) {
                BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher)
            } else if (meditation != null) {
                if (meditation.localPathMeditationWallpaper.isNullOrEmpty()) {
                    BitmapFactory.decodeFile(imagePerDPI(meditation, context))
                } else {
                    BitmapFactory.decodeFile(meditation.localPathMeditationWallpaper)
                }
            }
            else null

        notificationBuilder.setLargeIcon(largeIcon)
        // The title follows the same wallpaper, music, meditation priority; with none of the three
        // given, it is null.
        notificationBuilder.setContentTitle(
            if (wallpaper != null) wallpaper.name
            else if (data != null) data.name
            else meditation?.name
        )
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        notificationBuilder.setSound(null)
        notificationBuilder.setAutoCancel(true)
        notificationBuilder.setOngoing(true)
        // The accent color is sampled from a bitmap chosen much like the large icon. The
        // difference is that a wallpaper or meditation without a local path does not use
        // imagePerDPI; it falls through to the later branches. Music with a categoryId and the
        // final fallback both use the launcher icon.
        val dominantColor = if (wallpaper != null && wallpaper.localPathWallpaper != null && wallpaper.localPathWallpaper != "") {
            val bitmap =
                if (wallpaper.type == WallpaperType.LOCAL.name) {
                    val resources = context.resources
                    val resourceID = resources.getIdentifier(
                        wallpaper.localPathWallpaper,
                        "drawable",
                        context.packageName
                    )
                    BitmapFactory.decodeResource(context.resources, resourceID)
                } else {
                    if (wallpaper.localPathWallpaper != null)
                        BitmapFactory.decodeFile(wallpaper.localPathWallpaper)
                    else
                        BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher)
                }

            // BitmapConverter derives the color from this bitmap; when the file cannot be decoded,
            // decodeFile hands it null.
            bitmapConverter.getDominantColor(bitmap)

        } else if (data != null && data.categoryId != null) {
            val bitmap = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher)
            bitmapConverter.getDominantColor(bitmap)
        }
        else if (meditation != null && meditation.localPathMeditationWallpaper != null
            && meditation.localPathMeditationWallpaper != ""
        ) {
            val bitmap =
                if (meditation.localPathMeditationWallpaper == null && meditation.localPathMeditationWallpaper == "") {
                    BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher)
                } else {
                    BitmapFactory.decodeFile(meditation.localPathMeditationWallpaper)
                }
            bitmapConverter.getDominantColor(bitmap)

        } else {
            val bitmap = BitmapFactory.decodeResource(
                context.resources,
                R.mipmap.ic_launcher
            )
            bitmapConverter.getDominantColor(bitmap)
        }
        notificationBuilder.color = dominantColor
        // When the notification is reposted under the same id, the update does not sound or
        // vibrate again.
        notificationBuilder.setOnlyAlertOnce(true)

        // Priority is set only from N up; from O on, the channel's low importance governs instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationBuilder.priority = NotificationCompat.PRIORITY_HIGH
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE)
        }
        return notificationBuilder.build()
    }

    /**
     * Unlike the media notification, this one can be swiped away and has no actions. Tapping it
     * opens the dashboard with action mainAction, which keeps its PendingIntent apart from the
     * media one that also uses request code 0.
     */
    fun buildMainNotification(): Notification {
        val intent = Intent(context, DashboardActivity::class.java)
        intent.action = "mainAction"
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        }
        val notificationBuilder = NotificationCompat.Builder(context, channelId)
        notificationBuilder.setOngoing(false)
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)
        notificationBuilder.setContentTitle(context.resources.getString(R.string.app_name))
        notificationBuilder.setContentText("Meditate to Boost yourself")
        notificationBuilder.priority = NotificationCompat.PRIORITY_HIGH
        notificationBuilder.setSound(null)
        notificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE)
        notificationBuilder.setContentIntent(pendingIntent)
        // With auto-cancel off, the notification stays in the shade after it is tapped.
        notificationBuilder.setAutoCancel(false)
        return notificationBuilder.build()
    }

}
