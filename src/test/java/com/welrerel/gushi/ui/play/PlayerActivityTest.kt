/*
 * Robolectric tests of PlayerActivity. They cover starting a course from the home list, the trial
 * limit that pauses playback past about 7 s and offers a VipTryDialog, free and VIP courses that
 * play on, finishing near the end, and the app's cache data source. main() opens MainActivity and
 * waits for the course list, which play() then uses to build the player intent. playUntil moves
 * the main looper's clock forward in 100 ms steps, while idleFor lets real time pass.
 */
package com.welrerel.gushi.ui.play

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.source.SilenceMediaSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.welrerel.gushi.App
import com.welrerel.gushi.AppTestBase
import com.welrerel.gushi.CourseData
import com.welrerel.gushi.R
import com.welrerel.gushi.dialog.VipTryDialog
import com.welrerel.gushi.ui.home.becomeVip
import com.welrerel.gushi.ui.main.MainActivity
import com.welrerel.gushi.ui.my.VipHelpActivity
import com.welrerel.gushi.ui.pay.BuyActivity
import com.welrerel.gushi.utils.SpHelper
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

class PlayerActivityTest : AppTestBase() {
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { waitFor("courses") { CourseData.getCourseList() != null } }

    private fun play(index: Int): PlayerActivity {
        main()
        val i = Intent(App.appContext, PlayerActivity::class.java).putExtra("videoindex", index)
            .putExtra("videoUrl", CourseData.getCourseList().dataList.data[index].courseVideoUrl)
        return Robolectric.buildActivity(PlayerActivity::class.java, i).setup().get()
    }

    /** Plays on the main looper's clock, which the stand-in's silent clip follows, until [done] holds. */
    private fun playUntil(what: String, done: () -> Boolean) =
        waitFor(what) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); done() }

    /**
     * Lets ms of real time pass and runs whatever is due on the main looper about every 20 ms,
     * without moving its clock forward.
     */
    private fun idleFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    @Test
    fun rowTapPlaysCourseTrialStopsAndBackEnds() {
        val main = main()
        val rv = main.findViewById<RecyclerView>(R.id.recyclerView)
        rv.scrollToPosition(3)
        waitFor("row") { rv.findViewHolderForAdapterPosition(3) != null }
        rv.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(PlayerActivity::class.java.name, started.intent.component!!.className)
        // Row 3 maps to course c4 and its story4 video URL, and the tap is recorded in
        // study_history.
        assertEquals(server.baseUrl() + "video/story4.mp4", started.intent.getStringExtra("videoUrl"))
        assertTrue(SpHelper.getString("study_history", "").contains("\"c4\""))

        val player = Robolectric.buildActivity(PlayerActivity::class.java, started.intent).setup().get()
        playUntil("trial stop") { ShadowDialog.getLatestDialog() is VipTryDialog }
        assertFalse(player.player!!.playWhenReady)
        // The dialog appears once playback has passed 7000 ms, with the player paused.
        assertTrue(player.player!!.currentPosition > 7000)
        player.findViewById<View>(R.id.back_img).performClick()
        assertTrue(player.isFinishing)
    }

    @Test
    fun trialStopsPast7sAndDialogOffersVipBuyRetryClose() {
        loginByPhone()
        val a = play(2)
        val p = a.player!!
        val check = PositionCheckConsumer(a)
        // Calling accept(0) runs the position check at once; at 6000 ms, playback keeps going.
        p.seekTo(6000); check.accept(0)
        assertTrue(p.playWhenReady)
        fun stop(): VipTryDialog {
            // Each earlier stop paused the player, so it is resumed before seeking past the trial
            // end.
            p.playWhenReady = true
            p.seekTo(8000); check.accept(0)
            assertFalse(p.playWhenReady)
            return ShadowDialog.getLatestDialog() as VipTryDialog
        }
        stop().findViewById<View>(R.id.img_retry_player).performClick()
        assertEquals(0L, p.currentPosition)
        assertTrue(p.playWhenReady)
        stop().findViewById<View>(R.id.btn_buyvip).performClick()
        shadowOf(a).nextStartedActivityForResult.let {
            assertEquals(BuyActivity::class.java.name, it.intent.component!!.className)
            assertEquals(1001, it.requestCode)
        }
        // Empties the started-activity queue so the next check sees only what btn_getvip starts.
        shadowOf(a).clearNextStartedActivities()
        stop().findViewById<View>(R.id.btn_getvip).performClick()
        assertEquals(VipHelpActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        val d = stop()
        d.findViewById<View>(R.id.img_close).performClick()
        assertFalse(d.isShowing)
        assertNull(shadowOf(a).nextStartedActivity)
        assertFalse(a.isFinishing)
    }

    @Test
    fun freeCourseOrVipPlaysOnPast7s() {
        fun playsOn(a: PlayerActivity) {
            playUntil("past 8 s") { a.player!!.currentPosition > 8000 }
            // Idling in real time after passing 8 s gives the trial check more chances to pause
            // before the test asserts that playback continues.
            idleFor(1500)
            assertTrue(a.player!!.playWhenReady)
            assertFalse(ShadowDialog.getLatestDialog() is VipTryDialog)
        }
        // Course 0 plays on without VIP; course 2 plays on only after becomeVip.
        playsOn(play(0))
        becomeVip()
        playsOn(play(2))
    }

    @Test
    fun nearTheEndFinishes() {
        val a = play(2)
        val p = a.player!!
        // A silent clip of 10,000,000 µs gives a known duration of 10,000 ms. At 2000 ms from the
        // end the activity stays open, and at 500 ms from the end it finishes.
        p.setMediaSource(SilenceMediaSource(10_000_000))
        p.prepare()
        waitFor("duration") { p.duration == 10_000L }
        p.seekTo(8000); PositionCheckConsumer(a).accept(0)
        assertFalse(a.isFinishing)
        p.seekTo(9500); PositionCheckConsumer(a).accept(0)
        assertTrue(a.isFinishing)
    }

    @Test
    fun cacheFactoryReadsLocalFilesThroughOneCache() {
        val app = RuntimeEnvironment.getApplication() as App
        val f = File(app.filesDir, "a.txt").apply { writeText("hello") }
        // Two factories in turn each open a file URI and read back all five bytes of hello.
        repeat(2) {
            val ds = app.createCacheDataSourceFactory(null).createDataSource()
            ds.open(DataSpec(Uri.fromFile(f)))
            val buf = ByteArray(5)
            assertEquals(5, ds.read(buf, 0, 5))
            ds.close()
            assertEquals("hello", String(buf))
        }
        waitFor("downloads") { File(app.getExternalFilesDir(null), "downloads").isDirectory }
    }
}
