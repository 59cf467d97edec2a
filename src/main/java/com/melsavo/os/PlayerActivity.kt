package com.melsavo.os

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.RenderersFactory
import androidx.media3.ui.PlayerView

/**
 * Native (Media3/ExoPlayer) video screen. Takes a channel ID that is resolved from the saved
 * playlist, so the URL isn't carried in the Intent.
 */
class PlayerActivity : ScaledActivity(), RemoteOpen {
    private var player: ExoPlayer? = null
    private lateinit var pv: PlayerView
    private lateinit var msg: TextView
    private var rules: ChannelRules? = null
    private val tick = Handler(Looper.getMainLooper())
    // Static state readable and settable from instrumented tests.
    companion object {
        /** The centred white-on-dim message shown over the picture (also DlnaViewActivity's). */
        fun messageView(ctx: android.content.Context) = TextView(ctx).apply {
            gravity = Gravity.CENTER
            textAlignment = View.TEXT_ALIGNMENT_CENTER
            setTextColor(Color.WHITE)
            textSize = 18f
            setPadding(48, 32, 48, 32)
            setBackgroundColor(0x99000000.toInt())
        }
        // When set, used to build the player instead of the default renderers.
        @Volatile var testRenderersFactory: RenderersFactory? = null
        // The player created by the last onCreate and the channel id it started.
        @Volatile var lastPlayer: ExoPlayer? = null
        @Volatile var started: String? = null
        // Why the most recent onCreate refused to play a channel.
        @Volatile var denied: String? = null
        // Error code name of the last playback error.
        @Volatile var lastError: String? = null
        // Whether the started session ever reported isPlaying=true.
        @Volatile var everPlayed: Boolean = false
    }

    // Stops the player UI and shows the final message.
    private fun terminal(t: String) {
        pv.useController = false
        pv.hideController()
        pv.player = null
        msg.text = t
        msg.visibility = View.VISIBLE
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Reset the static state so a launch that never plays cannot read values left by a previous one.
        everPlayed = false; lastError = null; denied = null; started = null
        // Keep the display awake for the activity's whole life, including the refusal and error
        // messages.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        pv = PlayerView(this).apply {
            useController = true
            keepScreenOn = true
        }
        root.addView(pv, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        msg = messageView(this).apply {
            // Cap the message at 70% of the screen width so long error texts wrap, e.g. 1920 px
            // wide gives 1344 px.
            maxWidth = (resources.displayMetrics.widthPixels * 0.7f).toInt()
        }
        root.addView(msg, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        setContentView(root)

        // A missing "id" extra becomes an empty id and is reported as an unknown channel.
        val channel = ChannelStore(this).byId(intent.getStringExtra("id") ?: "")
        if (channel == null) { terminal(tr("This channel is not in the TV playlist.")); denied = "unknown"; return }
        val displayName = channel.name
        msg.text = trf("Loading %s...", displayName)

        val pro = ProStore(this)
        val rules = ChannelRules(this).also { rules = it }
        val d = ChannelGuard.decide(rules, ChannelId.of(channel.url), intent.getStringExtra("pin"), pro::has)
        if (d != ChannelGuard.Decision.Allow) { denied = d.name; terminal(trf("Cannot play %s: ", displayName) + ChannelGuard.text(d)); return }

        if (!M3u.playable(channel.url)) { terminal(tr("This link cannot be played here.")); return }
        val url = channel.url
        // Set only after every refusal check has passed, so a refused launch leaves it null.
        started = intent.getStringExtra("id")

        // Copied to a local because a mutable @Volatile property cannot be smart-cast to non-null.
        val factory = testRenderersFactory
        player = (if (factory != null) ExoPlayer.Builder(this, factory).build() else ExoPlayer.Builder(this).build()).also { p ->
            pv.player = p; lastPlayer = p
            p.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    // Once the limit or an error has shown its final message, later state changes
                    // must not replace it with "Buffering" or hide it.
                    if (limited || errored) return
                    when (state) {
                        Player.STATE_BUFFERING -> { msg.text = trf("Buffering %s...", displayName); msg.visibility = View.VISIBLE }
                        Player.STATE_READY -> msg.visibility = View.GONE
                        else -> Unit
                    }
                }
                override fun onIsPlayingChanged(playing: Boolean) { if (playing) everPlayed = true }
                override fun onPlayerError(e: PlaybackException) {
                    // Name the channel and the error code instead of leaving an empty screen.
                    errored = true; lastError = e.errorCodeName
                    terminal(trf("Cannot play %s: %s.\nThe source may be offline, blocked, or use a format this TV cannot decode.", displayName, e.errorCodeName))
                }
            })
        }
        player!!.setMediaItem(MediaItem.fromUri(url)); player!!.prepare(); player!!.playWhenReady = true
        // The first watch-time tick comes 5 s after playback is requested.
        tick.postDelayed(counter, 5_000)
    }

    // Every 5 s of actual playback is added to the watched time; once the daily limit is reached
    // (only while the watch-limits Pro feature is on) playback stops for good.
    private var limited = false
    private var errored = false
    private val counter = object : Runnable { override fun run() {
        val p = player ?: return
        val r = rules ?: return
        // Time counts only while actually playing, so buffering and pause add nothing.
        if (p.isPlaying) r.addSeconds(5)
        // The limit is checked on every tick, even while paused. When it is reached, the runnable
        // is not posted again, so counting stops for good.
        if (ChannelGuard.on(ProFeature.IptvWatchLimits, { id -> ProStore(this@PlayerActivity).has(id) }, true) && r.limitReached()) {
            limited = true; p.pause(); terminal(tr("Daily watch limit reached")); return
        }
        tick.postDelayed(this, 5_000)
    } }

    override fun onKeyDown(k: Int, e: KeyEvent?) = when (k) {
        // Play/pause toggles the player unless the watch limit has been reached.
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> { if (!limited) player?.let { it.playWhenReady = !it.playWhenReady }; true }
        else -> super.onKeyDown(k, e)
    }

    /**
     * pause() clears playWhenReady, so returning to the screen stays paused until play/pause is
     * pressed.
     */
    override fun onStop() { super.onStop(); player?.pause() }
    /**
     * Pending ticks are removed before release. Clearing player also makes any late tick return
     * early.
     */
    override fun onDestroy() { super.onDestroy(); tick.removeCallbacksAndMessages(null); player?.release(); player = null }
}
