// Stand-in for the analytics SDK wrapper: logs events and keeps them in memory, sends nothing.
package com.zenvivel.umlibrary

import android.content.Context
import android.util.Log

object UMPostUtils {
    private const val TAG = "UMPostUtils"

    var appKey: String = ""
        private set
    var channel: String = ""
        private set
    var initialized = false
        private set

    /** Every event received, in order: "id" or "id {key=value, ...}". */
    val events: MutableList<String> = ArrayList()

    fun preInit(context: Context, appKey: String, channel: String) {
        this.appKey = appKey
        this.channel = channel
        Log.d(TAG, "preInit appKey=$appKey channel=$channel")
    }

    fun init(context: Context) {
        initialized = true
        Log.d(TAG, "init")
    }

    fun onEvent(context: Context, id: String) {
        record(id)
    }

    fun onEventMap(context: Context, id: String, map: Map<String, String>) {
        record("$id $map")
    }

    private fun record(event: String) {
        synchronized(events) { events.add(event) }
        Log.d(TAG, "event: $event")
    }
}
