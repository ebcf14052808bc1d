/*
 * Keeps the running Application in a static field once onCreate runs, so code holding no Context
 * can still reach one.
 */
package com.selmevel.rainonleaves

import android.app.Application
import android.content.Context

class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        context = this
    }

    companion object {
        /**
         * Set in onCreate; RoomDbHelper builds the database from it.
         */
        var context: Context? = null
    }
}
