package com.briderio.chilltv

import android.content.Intent
import android.net.Uri
import android.os.Looper.getMainLooper
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Launches MainActivity as Android does, with [url] as the intent's data. */
fun launch(url: String) =
    Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup()

/**
 * Moves the main looper's clock on 50 ms at a time until [done], sleeping [sleepMs] of real time
 * each step so that ExoPlayer's own threads keep up. False when [limitMs] of real time runs out.
 */
fun idleUntil(sleepMs: Long = 5, limitMs: Long = 30_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + limitMs
    while (!done()) {
        if (System.currentTimeMillis() > end) return false
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(sleepMs)
    }
    return true
}

/**
 * README's start command: MainActivity under Robolectric, the stand-in for the TV device, on the
 * URL in `-Durl`. Prints the ChillTV log for `-Dseconds` (10) of real time, then closes the activity.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val activity = launch(System.getProperty("url"))
        var printed = 0
        idleUntil(50, 1000 * (System.getProperty("seconds") ?: "10").toLong()) {
            ShadowLog.getLogsForTag("ChillTV").drop(printed).forEach { println("ChillTV ${it.msg}"); printed++ }
            false
        }
        activity.pause().stop().destroy()
    }
}
