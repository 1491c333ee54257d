/*
 * Checks the player position on each RxJava tick: it pauses once past 7000 and calls onPlaybackEnd
 * when near the duration.
 */
package com.welrerel.gushi.ui.play

import io.reactivex.functions.Consumer

internal class PositionCheckConsumer(private val playerActivity: PlayerActivity) : Consumer<Long> {
    override fun accept(tick: Long) {
        try {
            if (playerActivity.player!!.currentPosition > 7000 && playerActivity.player != null) {
                if (playerActivity.player!!.playWhenReady) {
                    playerActivity.pausePlayer()
                }
            }
            // Example: duration 60000 and position 59200 leave 800, which is at most 1000, so
            // onPlaybackEnd runs.
            if (Math.abs(playerActivity.player!!.duration) - playerActivity.player!!.currentPosition <= 1000) {
                playerActivity.onPlaybackEnd()
            }
        } catch (ignored: Exception) { }
    }
}
