package com.briderio.chilltv

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.widget.FrameLayout

/**
 * The start: a stage with the [NativePlayer] over it, playing the stream in the intent's data.
 * Events are logged under the tag `ChillTV` as `<event> <json>`.
 */
class MainActivity : Activity() {
    lateinit var player: NativePlayer
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val stage = FrameLayout(this).apply { setBackgroundResource(R.color.stage) }
        setContentView(stage)
        player = NativePlayer(this, stage) { event, json -> Log.i("ChillTV", "$event $json") }
        // A posted call runs after the first layout, when the stage has its size.
        stage.post { player.place(0f, 0f, 1f, 1f) }
        intent.dataString?.let { player.load(it, 0) }
    }

    // onRestart, not onStart: the first start has loaded the stream already.
    override fun onRestart() {
        super.onRestart()
        player.resume()
    }

    override fun onStop() {
        player.suspend()
        super.onStop()
    }

    override fun onDestroy() {
        player.release()
        super.onDestroy()
    }
}
