package com.briderio.chilltv

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import org.json.JSONArray
import org.json.JSONObject

/**
 * The native renderer: an ExoPlayer view placed inside the container. State
 * (on changes and on a 500ms tick) and errors are pushed through [emit].
 */
class NativePlayer(
    private val context: Context,
    private val container: FrameLayout,
    private val emit: (String, JSONObject) -> Unit,
) {
    private companion object {
        const val TAG = "ChillTV"
    }

    private val view = PlayerView(context).apply {
        useController = false
        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        setShutterBackgroundColor(Color.BLACK)
        // Don't keep the last frame after a player reset.
        setKeepContentOnPlayerReset(false)
        visibility = View.INVISIBLE
        isFocusable = false
    }

    private var player: ExoPlayer? = null
    private var url: String? = null
    private var resumeMs: Long = 0
    private var wantPlay = true
    private var preferredAudio: String? = null

    /** Last track snapshot. Starts empty and is rebuilt whenever the tracks
     * change. */
    @Volatile
    var tracksJson = "{\"audio\":[],\"text\":[]}"
        private set

    private val handler = Handler(Looper.getMainLooper())
    private val ticker = object : Runnable {
        override fun run() {
            report()
            // The ticker reposts itself every 500ms until a removeCallbacks() call breaks the
            // chain.
            handler.postDelayed(this, 500)
        }
    }

    init {
        // Index 0 puts the video behind the container's other children. The 0x0 size keeps it
        // invisible until place() sizes it.
        container.addView(view, 0, FrameLayout.LayoutParams(0, 0))
    }

    private fun build(): ExoPlayer {
        val http = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15000)
            .setReadTimeoutMs(20000)
            .setUserAgent("ChillTVPlayer/1.0.5 (Android TV)")
        val extractors = DefaultExtractorsFactory()
            // Accept non-IDR keyframes and detect access units in TS streams.
            .setTsExtractorFlags(
                DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES or
                    DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS
            )
        val source = DefaultMediaSourceFactory(DefaultDataSource.Factory(context, http), extractors)

        val renderers = DefaultRenderersFactory(context)
            .setEnableDecoderFallback(true)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)

        val p = ExoPlayer.Builder(context, renderers)
            .setMediaSourceFactory(source)
            .build()

        p.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                // Walk the whole cause chain: the HTTP status can sit several
                // levels deep.
                var status = 0
                var cur: Throwable? = error
                while (cur != null) {
                    // The loop keeps going after a match, so the deepest response code in the
                    // chain wins.
                    if (cur is HttpDataSource.InvalidResponseCodeException) status = cur.responseCode
                    cur = cur.cause
                }
                // The deepest cause goes into the message, with URLs redacted.
                var deepest: Throwable = error
                // If the error has no cause, deepest stays the error itself and the detail is left
                // empty.
                while (deepest.cause != null) deepest = deepest.cause!!
                val detail = if (deepest === error) "" else
                    " · ${deepest.javaClass.simpleName}: ${deepest.message?.replace(Regex("https?://\\S+"), "<url>")?.take(120)}"
                val summary = error.errorCodeName + (if (status > 0) " (HTTP $status)" else "") + detail

                // Log every cause in the chain.
                var logCause: Throwable? = error.cause
                while (logCause != null) {
                    Log.w(TAG, "${error.errorCodeName}: ${logCause.javaClass.simpleName}: ${logCause.message?.replace(Regex("https?://\\S+"), "<url>")}")
                    logCause = logCause.cause
                }

                emit("error", JSONObject().put("message", summary).put("status", status))
            }

            override fun onTracksChanged(tracks: Tracks) {
                // Rebuild the snapshot only when the tracks change.
                tracksJson = describe(tracks)
            }

            override fun onPlaybackStateChanged(state: Int) = report()
        })

        view.player = p
        return p
    }

    /** Start a URL from a millisecond offset. */
    fun load(url: String, startMs: Long) {
        // The player is built on the first load and reused after that. After release() the next
        // load builds a fresh one.
        val p = player ?: build().also { player = it }
        this.url = url
        resumeMs = startMs
        // load() always starts playback, so the wanted state is reset to playing.
        wantPlay = true
        // Cleared here too: load() is also the resume() path.
        tracksJson = "{\"audio\":[],\"text\":[]}"

        // The player is reused across items: drop earlier audio/text
        // overrides, keep text off and apply the preferred audio language.
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            .setPreferredAudioLanguage(preferredAudio)
            .build()
        p.setMediaItem(MediaItem.fromUri(url), startMs)
        p.prepare()
        p.playWhenReady = true
        // Remove before posting so repeated load() calls never run two tickers at once.
        handler.removeCallbacks(ticker)
        handler.post(ticker)
    }

    /** The preferred audio language for the NEXT load (never mid-play). A
     * blank value clears it. */
    fun preferAudio(lang: String) {
        // Null means no preferred language, and the player's default choice applies.
        preferredAudio = lang.ifBlank { null }
    }

    fun play() {
        wantPlay = true
        player?.playWhenReady = true
    }

    fun pause() {
        wantPlay = false
        player?.playWhenReady = false
        // A pause leaves the playback state unchanged, so onPlaybackStateChanged won't fire.
        // Reporting here pushes "playing": false without waiting for the tick.
        report()
    }

    fun seek(ms: Long) {
        player?.seekTo(ms)
    }

    /** Full stop: forgets the URL, unhooks the ticker, clears the media items
     * and hides the view. */
    fun stop() {
        url = null
        handler.removeCallbacks(ticker)
        player?.let {
            it.stop()
            it.clearMediaItems()
        }
        view.visibility = View.INVISIBLE
    }

    /** Place + show the video. Fractions (0..1) of the container; a zero size
     * or an unmeasured container hides it. */
    fun place(x: Float, y: Float, w: Float, h: Float) {
        val fw = container.width
        val fh = container.height
        // Width 0 means the container hasn't been measured yet, so there is nothing to scale
        // against.
        if (w <= 0f || h <= 0f || fw == 0) {
            view.visibility = View.INVISIBLE
            return
        }
        // For example, a 1920x1080 container with x=0.25, w=0.5 gives a 960px wide view with a
        // 480px left margin.
        view.layoutParams = FrameLayout.LayoutParams((w * fw).toInt(), (h * fh).toInt()).apply {
            leftMargin = (x * fw).toInt()
            topMargin = (y * fh).toInt()
        }
        view.visibility = View.VISIBLE
    }

    /** Tracks -------------------------------------------------------------- */

    private fun groupsOf(tracks: Tracks, type: Int) =
        tracks.groups.filter { it.type == type && it.isSupported }

    private fun describeList(tracks: Tracks, type: Int): JSONArray {
        val a = JSONArray()
        for (g in groupsOf(tracks, type)) {
            // Each group is listed by its first track's format. select() also overrides to track
            // 0, so an index always maps to one whole group.
            val f = g.getTrackFormat(0)
            a.put(
                JSONObject()
                    .put("name", f.label ?: "")
                    .put("lang", f.language ?: "")
                    .put("active", g.isSelected)
            )
        }
        return a
    }

    /** Builds the snapshot: supported audio and text tracks, plus the mime
     * types of unsupported groups under "missing". */
    private fun describe(tracks: Tracks): String {
        val unsupported = JSONArray()
        for (g in tracks.groups) if (!g.isSupported) {
            unsupported.put(g.getTrackFormat(0).sampleMimeType ?: "?")
        }
        return JSONObject()
            .put("audio", describeList(tracks, C.TRACK_TYPE_AUDIO))
            .put("text", describeList(tracks, C.TRACK_TYPE_TEXT))
            .put("missing", unsupported)
            .toString()
    }

    /** Selection by index into the same type-filtered list describe() returns. */
    fun setAudio(index: Int) {
        select(C.TRACK_TYPE_AUDIO, index)
    }

    /** An index outside the list switches text off. */
    fun setText(index: Int) {
        select(C.TRACK_TYPE_TEXT, index)
    }

    private fun select(type: Int, index: Int) {
        val p = player ?: return
        // This is built the same way as describeList(), so index N means the same group in both
        // places.
        val list = groupsOf(p.currentTracks, type)
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon().apply {
            if (index >= 0 && index < list.size) {
                setTrackTypeDisabled(type, false)
                // This replaces any earlier override of the same type.
                setOverrideForType(TrackSelectionOverride(list[index].mediaTrackGroup, 0))
            } else {
                setTrackTypeDisabled(type, true)
            }
        }.build()
    }

    /** Stops playback but keeps the URL and position (0 for live), so
     * resume() can continue there. */
    fun suspend() {
        val p = player ?: return
        // The position is saved only while a URL is set, so after stop() resume() does nothing.
        // Live streams restart at 0 rather than at an old live offset.
        if (url != null) resumeMs = if (p.isCurrentMediaItemLive) 0 else p.currentPosition
        handler.removeCallbacks(ticker)
        // The media item isn't cleared here. resume() reloads from the saved URL anyway.
        p.stop()
    }

    /** After a suspension: same stream, same position, state restored. */
    fun resume() {
        val u = url ?: return
        // Read wantPlay before load(), because load() sets it back to true. Then pause() restores
        // a paused state on the same stream.
        val play = wantPlay
        load(u, resumeMs)
        if (!play) pause()
    }

    fun release() {
        handler.removeCallbacks(ticker)
        player?.release()
        player = null
    }

    private fun report() {
        val p = player ?: return
        // Once the URL has been cleared by stop(), no state is emitted.
        if (url == null) return
        p.apply {
            emit(
                "state",
                JSONObject()
                    .put("position", currentPosition)
                    // Live -> -1; a duration that isn't known yet -> 0.
                    .put(
                        "duration",
                        when {
                            isCurrentMediaItemLive -> -1L
                            // Before the duration is known, ExoPlayer reports C.TIME_UNSET, which
                            // is mapped to 0.
                            duration == C.TIME_UNSET -> 0L
                            else -> duration
                        },
                    )
                    .put("playing", isPlaying)
                    .put("ended", playbackState == Player.STATE_ENDED)
            )
        }
    }
}
