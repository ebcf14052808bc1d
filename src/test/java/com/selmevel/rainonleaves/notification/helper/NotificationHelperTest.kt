/*
 * Builds notifications through NotificationHelper under Robolectric and reads them back: the
 * toggle's title, icon and intent action for each MediaAction, the title from the item, the large
 * icon and accent colour from the item's image, the channel, and the plain app notification. The
 * last test posts a notification under NotificationReceiver's id and fires its PendingIntents, so
 * it exercises the helper and the receiver together. Images are written as 8×8 PNGs of one colour,
 * so reading one pixel or the accent colour shows which image was chosen.
 */
package com.selmevel.rainonleaves.notification.helper

import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import com.selmevel.rainonleaves.R
import com.selmevel.rainonleaves.data.types.WallpaperType
import com.selmevel.rainonleaves.database.EntityModels.Meditations
import com.selmevel.rainonleaves.database.EntityModels.Musics
import com.selmevel.rainonleaves.database.EntityModels.Wallpapers
import com.selmevel.rainonleaves.notification.receiver.NotificationReceiver
import com.selmevel.rainonleaves.service.model.MediaAction
import com.selmevel.rainonleaves.service.model.MediaActionModel
import com.selmevel.rainonleaves.ui.dashboard.DashboardActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NotificationHelperTest {

    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * The colour expected at the launcher icon's first pixel and as the accent when an item has no
     * image.
     */
    private val launcherColor = 0xFF00897B.toInt()
    /**
     * One track shared by the music tests; its name "Rain" becomes the notification title.
     */
    private val music = Musics("rain", "Rain", "calm", false)

    @Test
    fun playingMeditationOffersPauseAndStop() {
        val imageColor = Color.rgb(20, 120, 200)
        val image = imageFile("night", imageColor)
        // image.path goes into localPathMeditationWallpaper. The URLs u4 to u1 name no file, so
        // only the local path can supply this colour.
        val meditation = Meditations(
            "night", "sleep", "Sleep", "Night Rain", 0, 0f, "", 0, "", "", "u4", "u3", "u2", "u1",
            false, false, false, image.path, "", 0, false
        )

        val notification = NotificationHelper(context).buildMediaNotification(MediaAction.PLAY_MEDIA, meditation = meditation)

        // Destructuring takes exactly the first two actions, the play/pause toggle first and stop
        // second; with fewer than two actions it throws.
        val (toggle, stop) = notification.actions
        assertEquals(context.getString(R.string.str_notification_pause), toggle.title)
        assertEquals(R.drawable.exo_notification_pause, toggle.getIcon().resId)
        // A playing item offers pause, and its intent action "pause" makes NotificationReceiver
        // post a PAUSE_MEDIA notification.
        assertEquals("pause", shadowOf(toggle.actionIntent).savedIntent.action)
        // Stop's title is compared with a literal rather than a string resource.
        assertEquals("Stop", stop.title)
        val stopIntent = shadowOf(stop.actionIntent).savedIntent
        assertEquals("stop", stopIntent.action)
        // The stop intent's model says STOP_MEDIA although the notification was built for
        // PLAY_MEDIA, which is the updateAction change that the receiver's note describes.
        assertEquals(MediaAction.STOP_MEDIA, (stopIntent.getSerializableExtra("mediaActionModel") as MediaActionModel).action)
        assertEquals("Night Rain", notification.extras.getString(Notification.EXTRA_TITLE))
        assertNotNull(notification.getLargeIcon())
        // The image has one colour only, so the accent must be exactly that colour.
        assertEquals(imageColor, notification.color)
        // The channel id is the package name. getNotificationChannel gives null if the channel was
        // never created, and IMPORTANCE_NONE would block the notification, so either case fails
        // here.
        assertEquals("com.selmevel.rainonleaves", notification.channelId)
        val channel = context.getSystemService(NotificationManager::class.java).getNotificationChannel(notification.channelId)
        assertNotEquals(NotificationManager.IMPORTANCE_NONE, channel.importance)
    }

    @Test
    fun pausedLocalWallpaperOffersPlayInItsDrawableColour() {
        // A LOCAL wallpaper's localPathWallpaper is read as a drawable name, not a file; the empty
        // URLs give nothing.
        val wallpaper = Wallpapers("leaves", "Leaves", WallpaperType.LOCAL.name, "ic_unlimited_sounds", 0, "", "", "", "")

        val notification = NotificationHelper(context).buildMediaNotification(MediaAction.PAUSE_MEDIA, wallpaper = wallpaper)

        val toggle = notification.actions[0]
        assertEquals(context.getString(R.string.str_notification_play), toggle.title)
        assertEquals(R.drawable.exo_notification_play, toggle.getIcon().resId)
        assertEquals("play", shadowOf(toggle.actionIntent).savedIntent.action)
        assertEquals("Leaves", notification.extras.getString(Notification.EXTRA_TITLE))
        // The accent comes from that drawable, since no other image is available.
        assertEquals(0xFF3949AB.toInt(), notification.color)
    }

    @Test
    fun stoppedMusicOffersPlayWithoutActionAndShowsLauncherIcon() {
        val notification = NotificationHelper(context).buildMediaNotification(MediaAction.STOP_MEDIA, data = music)

        val toggle = notification.actions[0]
        assertEquals(context.getString(R.string.str_notification_play), toggle.title)
        // Stopped music still gets a toggle offering play, but its intent has no action, so
        // NotificationReceiver's else branch would post nothing on a tap.
        assertNull(shadowOf(toggle.actionIntent).savedIntent.action)
        // With no item image, the large icon falls back to the launcher icon.
        val largeIcon = notification.getLargeIcon().loadDrawable(context) as BitmapDrawable
        assertEquals(launcherColor, largeIcon.bitmap.getPixel(0, 0))
        assertEquals(launcherColor, notification.color)
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    fun wallpaperWithoutLocalFileShowsTheImageForTheScreenDensity() {
        // Four files, red, green, blue and yellow, fill the xxxhdpi-to-hdpi slots. Under the
        // xxhdpi qualifier the density is 480, so imagePerDPI picks the second slot and the icon
        // must be green.
        val urls = listOf(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW).mapIndexed { i, color -> imageFile("dpi$i", color).path }
        // The type is not LOCAL and localPathWallpaper is null, so the helper falls back to the
        // density URL, which here is a readable file path.
        val wallpaper = Wallpapers("leaves", "Leaves", "REMOTE", null, 0, urls[0], urls[1], urls[2], urls[3])

        val notification = NotificationHelper(context).buildMediaNotification(MediaAction.PLAY_MEDIA, wallpaper = wallpaper)

        val largeIcon = notification.getLargeIcon().loadDrawable(context) as BitmapDrawable
        assertEquals(Color.GREEN, largeIcon.bitmap.getPixel(0, 0))
    }

    @Test
    fun mainNotificationLeadsToDashboard() {
        val notification = NotificationHelper(context).buildMainNotification()

        assertEquals(context.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE))
        val contentIntent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(DashboardActivity::class.java.name, contentIntent.component!!.className)
        // The content intent carries the action "mainAction" and opens DashboardActivity.
        assertEquals("mainAction", contentIntent.action)
        // Without FLAG_AUTO_CANCEL, tapping the notification leaves it shown.
        assertEquals(0, notification.flags and Notification.FLAG_AUTO_CANCEL)
    }

    @Test
    fun buttonsPostTheNextState() {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Reads what is shown under the shared id at each call, because every tap replaces the
        // notification.
        fun posted() = shadowOf(manager).getNotification(NotificationReceiver.NOTIFICATION_ID)
        manager.notify(
            NotificationReceiver.NOTIFICATION_ID,
            NotificationHelper(context).buildMediaNotification(MediaAction.PLAY_MEDIA, data = music)
        )

        // send() fires the toggle's "pause" broadcast; idling the main looper delivers it to
        // NotificationReceiver, which posts the paused state, whose toggle offers play.
        posted().actions[0].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(context.getString(R.string.str_notification_play), posted().actions[0].title)
        // The model extra carried the music, so the title survives the round trip.
        assertEquals("Rain", posted().extras.getString(Notification.EXTRA_TITLE))

        // The toggle now says "play", so the receiver builds PLAY_MEDIA again and the toggle
        // offers pause.
        posted().actions[0].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(context.getString(R.string.str_notification_pause), posted().actions[0].title)

        // actions[1] is stop; the receiver posts the main notification, titled with the app name
        // and without buttons, so actions is null.
        posted().actions[1].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(context.getString(R.string.app_name), posted().extras.getString(Notification.EXTRA_TITLE))
        assertNull(posted().actions)
    }

    /**
     * Writes an 8×8 PNG filled with one colour into filesDir; PNG is lossless, so any pixel read
     * back gives exactly that colour.
     */
    private fun imageFile(name: String, color: Int): File {
        val file = File(context.filesDir, "$name.png")
        file.outputStream().use {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        return file
    }
}
