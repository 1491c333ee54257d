package com.welrerel.gushi.ui.play

import android.os.Bundle
import android.view.SurfaceView
import android.widget.ImageView
import android.widget.TextView
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.welrerel.gushi.App
import com.welrerel.gushi.CourseData
import com.welrerel.gushi.R
import com.welrerel.gushi.dialog.VipTryDialog
import com.welrerel.gushi.manager.AccountManager
import com.welrerel.gushi.ui.BaseActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * 视频播放页：非会员观看非免费课程时，试看到 7 秒暂停并弹出开通会员弹窗
 */
class PlayerActivity : BaseActivity() {
    var player: SimpleExoPlayer? = null
    private var positionCheck: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        findViewById<ImageView>(R.id.back_img).setOnClickListener(FinishClickListener(this))
        findViewById<TextView>(R.id.title_txt).text = intent.getStringExtra("name")

        val index = intent.getIntExtra("videoindex", 0)
        // The home list passes only the row index, so the free flag is read from the loaded courses.
        val isFree = intent.getBooleanExtra("isfree",
            CourseData.getCourseList()?.dataList?.data?.getOrNull(index)?.isFree ?: false)

        val exoPlayer = SimpleExoPlayer.Builder(this).build()
        player = exoPlayer
        exoPlayer.setVideoSurfaceView(findViewById<SurfaceView>(R.id.player_surface))
        val dataSourceFactory = (application as App).createCacheDataSourceFactory(null)
        exoPlayer.setMediaSource(ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(MediaItem.fromUri(intent.getStringExtra("videoUrl") ?: "")))
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true

        if (AccountManager.getInstance().loginState != AccountManager.LoginStateEnum.VIP && !isFree) {
            positionCheck = Observable.interval(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(PositionCheckConsumer(this))
        }
    }

    /**
     * Stops the trial and offers VIP, buying, or a retry from the start.
     */
    fun pausePlayer() {
        player?.playWhenReady = false
        VipTryDialog(this, RetryCallback()).show()
    }

    fun onPlaybackEnd() {
        positionCheck?.dispose()
        finish()
    }

    override fun onDestroy() {
        positionCheck?.dispose()
        player?.release()
        player = null
        super.onDestroy()
    }

    inner class RetryCallback : VipTryDialog.Callback {
        fun retry() {
            player?.seekTo(0)
            player?.playWhenReady = true
        }
    }

    interface JumpPlayerListener
}
