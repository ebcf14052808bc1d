/*
 * Launcher screen; AppStartTest checks that the launch intent resolves to it and that it starts
 * without finishing.
 */
package com.selmevel.rainonleaves.ui.dashboard

import android.content.Intent
import com.selmevel.rainonleaves.ui.ROLActivity

/**
 * The launcher screen, where both notifications lead.
 */
class DashboardActivity : ROLActivity() {

    override fun onActivityResultReceived(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    override fun onRefresh() {
    }
}
