/*
 * Drives NativePlayer through a launched MainActivity against a local HTTP server that serves the
 * bundled tracks.mkv, then checks the JSON events logged under ChillTV and the PlayerView and
 * ExoPlayer placed in the stage. Each test launches the activity and then advances the main looper
 * with idleUntil or waitFor until an expected event shows up, because ExoPlayer works on its own
 * threads. The helpers split each log message into its event name and JSON, and reach the
 * ExoPlayer through the stage's first child. JUnit makes a new instance for each test, so each
 * test gets its own server, which @After stops.
 */
package com.briderio.chilltv

import android.os.SystemClock
import android.view.View
import android.widget.FrameLayout
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * The jobs, each through MainActivity as Android starts it, on tracks.mkv served from here: two
 * PCM audio tracks (en, de), an English subtitle and an MPEG-4 video that has no decoder here.
 * Robolectric's AudioTrack takes PCM as fast as it is written, so the 3 s play through at once.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val media = javaClass.getResourceAsStream("/tracks.mkv")!!.readBytes()
    /**
     * Port 0 lets the OS pick a free port, and url reads that port back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { x ->
            val found = x.requestURI.path == "/tracks.mkv"
            // A length of -1 sends no body. reportsHttpError uses the 404 branch by asking for
            // /missing.mkv.
            x.sendResponseHeaders(if (found) 200 else 404, if (found) media.size.toLong() else -1)
            if (found) x.responseBody.write(media)
            x.close()
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/tracks.mkv"

    @After
    fun stopServer() = server.stop(0)

    /**
     * Messages look like `<event> <json>`, so matching the name plus a space keeps "state" from
     * matching other event names, and the JSON starts after the first space.
     */
    private fun events(name: String = "state") = ShadowLog.getLogsForTag("ChillTV").map { it.msg }
        .filter { it.startsWith("$name ") }.map { JSONObject(it.substringAfter(' ')) }

    /**
     * On timeout, the failure message shows every state event so far.
     */
    private fun waitFor(done: () -> Boolean) = assertTrue("events: ${events()}", idleUntil(done = done))

    /** Lets [ms] of the main looper's clock pass. */
    private fun idle(ms: Long) = SystemClock.uptimeMillis().let { start -> idleUntil { SystemClock.uptimeMillis() >= start + ms } }

    /**
     * android.R.id.content holds the view given to setContentView, which is the stage; these
     * helpers take the stage's child 0 to be the PlayerView.
     */
    private fun MainActivity.stage() = findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as FrameLayout

    private fun MainActivity.exo() = (stage().getChildAt(0) as PlayerView).player as ExoPlayer

    private fun NativePlayer.tracks(type: String) = JSONObject(tracksJson).getJSONArray(type)

    /** Indexes of the active groups of [type] in the snapshot. */
    private fun NativePlayer.active(type: String) =
        tracks(type).let { a -> (0 until a.length()).filter { a.getJSONObject(it).getBoolean("active") } }

    /**
     * Treats the "missing" key as the sign that the track snapshot is filled in, as the expected
     * JSON in snapshotsTracks shows.
     */
    private fun NativePlayer.waitForTracks() = waitFor { JSONObject(tracksJson).has("missing") }

    @Test
    fun startsAndPlays() {
        val activity = launch(url).get()
        waitFor { events().any { it.getBoolean("ended") } }
        val states = events()
        assertEquals(0, states.first().getLong("position"))
        assertTrue(states.any { it.getBoolean("playing") })
        assertEquals(3000, states.last().getLong("duration"))
        assertTrue(states.last().getLong("position") >= 3000)
        // The tick goes on after the end.
        idle(1000)
        // Two or more new states in 1000 ms of looper time after the end show the tick still
        // firing.
        assertTrue(events().size >= states.size + 2)
        val stage = activity.stage()
        val view = stage.getChildAt(0)
        assertTrue(stage.width > 0)
        assertEquals(stage.width to stage.height, view.width to view.height)
        assertEquals(View.VISIBLE, view.visibility)
    }

    @Test
    fun pausesAndPlays() {
        val activity = launch(url).get()
        val n = events().size
        activity.player.pause()
        // No idling happens between these lines, so pause must emit its one state event at once.
        assertEquals(n + 1, events().size)
        assertFalse(events().last().getBoolean("playing"))
        assertFalse(activity.exo().playWhenReady)
        activity.player.play()
        assertTrue(activity.exo().playWhenReady)
    }

    @Test
    fun seeks() {
        val player = launch(url).get().player
        waitFor { events().any { it.getBoolean("ended") } }
        val n = events().size
        player.seek(1500)
        waitFor { events().size > n }
        // events()[n] is the first event after the seek, and it must already report the new
        // position.
        assertEquals(1500, events()[n].getLong("position"))
    }

    @Test
    fun stopsAndLoadsAgain() {
        val activity = launch(url).get()
        waitFor { events().any { it.getBoolean("playing") } }
        val n = events().size
        activity.player.stop()
        idle(1000)
        // After stop, no events arrive during 1000 ms of looper time.
        assertEquals(n, events().size)
        assertEquals(View.INVISIBLE, activity.stage().getChildAt(0).visibility)
        activity.player.load(url, 0)
        waitFor { events().drop(n).any { it.getBoolean("playing") } }
    }

    @Test
    fun places() {
        val activity = launch(url).get()
        val stage = activity.stage()
        val view = stage.getChildAt(0)
        activity.player.place(0.25f, 0.5f, 0.5f, 0.25f)
        val lp = view.layoutParams as FrameLayout.LayoutParams
        // The arguments are left, top, width and height as fractions of the stage. For a 1000×600
        // stage, (0.25, 0.5, 0.5, 0.25) gives width 500, height 150, left margin 250 and top
        // margin 300.
        assertEquals(
            listOf(stage.width / 2, stage.height / 4, stage.width / 4, stage.height / 2),
            listOf(lp.width, lp.height, lp.leftMargin, lp.topMargin),
        )
        assertEquals(View.VISIBLE, view.visibility)
        // Zero width hides the view instead of laying it out.
        activity.player.place(0f, 0f, 0f, 0.5f)
        assertEquals(View.INVISIBLE, view.visibility)
    }

    @Test
    fun snapshotsTracks() {
        val player = launch(url).get().player
        player.waitForTracks()
        assertEquals(
            """{"audio":[{"name":"","lang":"en","active":true},{"name":"","lang":"de","active":false}],""" +
                """"text":[{"name":"","lang":"en","active":false}],"missing":["video\/mp4v-es"]}""",
            player.tracksJson,
        )
        player.load(url, 0)
        // A new load empties both track lists before the file is read again.
        assertEquals(0, player.tracks("audio").length() + player.tracks("text").length())
    }

    @Test
    fun choosesTracks() {
        val player = launch(url).get().player
        player.waitForTracks()
        player.setAudio(1)
        player.setText(0)
        waitFor { player.active("audio") == listOf(1) && player.active("text") == listOf(0) }
        // There is only one text group, so index 1 matches none, and the test expects no active
        // text group.
        player.setText(1)
        waitFor { player.active("text").isEmpty() }
    }

    @Test
    fun prefersAudioLanguage() {
        val player = launch(url).get().player
        player.preferAudio("de")
        player.load(url, 0)
        waitFor { player.active("audio") == listOf(1) }
        // A blank language falls back to the first audio group (en).
        player.preferAudio(" ")
        player.load(url, 0)
        waitFor { player.active("audio") == listOf(0) }
    }

    @Test
    fun suspendsAndResumes() {
        val controller = launch(url)
        val activity = controller.get()
        activity.player.pause()
        activity.player.seek(1500)
        // Runs the stop and restart cycle once paused and once playing, checking that both the
        // position and playWhenReady come back.
        for (play in listOf(false, true)) {
            if (play) activity.player.play()
            controller.pause().stop()
            // The last state, emitted as the player stops, holds the position kept.
            val at = events().last().getLong("position")
            val n = events().size
            controller.restart().resume()
            waitFor { events().size > n }
            // At least 1500, because the seek above came before the first stop.
            assertTrue(at >= 1500)
            assertEquals(at, events()[n].getLong("position"))
            assertEquals(play, activity.exo().playWhenReady)
        }
    }

    @Test
    fun releasesOnDestroy() {
        val controller = launch(url)
        waitFor { events().any { it.getBoolean("playing") } }
        val exo = controller.get().exo()
        // Destroying releases the ExoPlayer, after which the idle below must log nothing new.
        controller.pause().stop().destroy()
        val n = events().size
        idle(1000)
        assertEquals(n, events().size)
        assertTrue(exo.isReleased)
    }

    @Test
    fun reportsHttpError() {
        launch(url.replace("tracks", "missing"))
        waitFor { events("error").isNotEmpty() }
        idle(1000)
        val errors = events("error")
        // Exactly one error after a further second, so the failure is reported once rather than
        // again on each tick.
        assertEquals(1, errors.size)
        assertEquals(
            "ERROR_CODE_IO_BAD_HTTP_STATUS (HTTP 404) · InvalidResponseCodeException: Response code: 404",
            errors[0].getString("message"),
        )
        assertEquals(404, errors[0].getInt("status"))
    }
}
