/*
 * Starts the app under Robolectric and checks three things: MyApplication stored itself in its
 * companion context, the launcher intent names DashboardActivity, and the dashboard survives the
 * full create-start-resume setup without finishing.
 */
package com.selmevel.rainonleaves

import com.selmevel.rainonleaves.ui.dashboard.DashboardActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The app's start: run alone with `mvn -B test -Dtest=AppStartTest`.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun appStartsIntoDashboard() {
        val application = RuntimeEnvironment.getApplication()
        // If context holds anything but this application, the assertion fails; if it is null or
        // another Application class, the cast fails.
        assertSame(application, MyApplication.context as MyApplication)

        val launchIntent = application.packageManager.getLaunchIntentForPackage(application.packageName)!!
        assertEquals(DashboardActivity::class.java.name, launchIntent.component!!.className)
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java, launchIntent).setup().get()
        assertFalse(dashboard.isFinishing)
    }
}
