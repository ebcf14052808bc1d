/*
 * Forwards every onActivityResult to the abstract onActivityResultReceived after the platform's
 * own handling, so subclasses implement that hook instead of overriding onActivityResult.
 */
package com.selmevel.rainonleaves.ui

import android.app.Activity
import android.content.Intent

/**
 * The app's base activity: each screen receives activity results and refresh requests here.
 */
abstract class ROLActivity : Activity() {

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        onActivityResultReceived(requestCode, resultCode, data)
    }

    abstract fun onActivityResultReceived(requestCode: Int, resultCode: Int, data: Intent?)

    abstract fun onRefresh()
}
