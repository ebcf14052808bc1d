/*
 * The playback state that a media notification shows or that a button requests.
 */
package com.selmevel.rainonleaves.service.model

enum class MediaAction {
    PLAY_MEDIA,
    PAUSE_MEDIA,
    STOP_MEDIA
}
