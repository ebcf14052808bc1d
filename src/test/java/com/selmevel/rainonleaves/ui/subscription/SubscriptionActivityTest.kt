/*
 * Drives SubscriptionActivity under Robolectric against BillingClient, whose static products and
 * ownedPurchases decide every store answer. Before each test, ownedPurchases is emptied and a
 * receiver on LocalBroadcastManager starts recording "isSubscribed" broadcasts. Each test then
 * opens the screen and idles the main looper so that BillingClient's posted callbacks run. The
 * checks cover the prices on the four buttons, the background chosen from the extras, how owned
 * products mark or hide buttons, and that purchases are acknowledged and stored as entitlements in
 * app_preferences.
 */
package com.selmevel.rainonleaves.ui.subscription

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.selmevel.rainonleaves.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SubscriptionActivityTest {

    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * The same four ids, in the same order, as BillingClient.products.
     */
    private val monthly = "com.selmevel.rainonleaves.monthlysubs"
    private val yearly = "com.selmevel.rainonleaves.yearlysubs"
    private val lifetime = "com.relaxsoul.onetimebuy"
    private val removeAds = "com.relaxsoul.brainwaves.removeads"
    /**
     * The buttons follow the product order (monthly, yearly, one-time, remove ads), so zipping
     * either list with this one pairs each product with its button.
     */
    private val buttonIds = listOf(
        R.id.btnMonthlySubscriptions, R.id.btnYearlySubscriptions, R.id.btnOneTimeSubscriptions, R.id.btnRemoveAdsSubscriptions
    )
    /**
     * Every "isSubscribed" broadcast the screen sends during one test, in arrival order.
     */
    private val broadcasts = mutableListOf<Intent>()
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            broadcasts += intent
        }
    }

    @Before
    fun listen() {
        // ownedPurchases lives on BillingClient's companion, so it outlasts each test and must be
        // emptied first.
        BillingClient.ownedPurchases.clear()
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, IntentFilter("isSubscribed"))
    }

    @After
    fun stopListening() {
        // Pairs with listen so the receiver hears only the current test.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
    }

    @Test
    fun opensWithPricesOnTheFourButtons() {
        val screen = open()

        // A button's text must contain its product's price, for example "$2.99" on the monthly
        // button.
        BillingClient.products.zip(buttonIds).forEach { (product, id) ->
            assertTrue(screen.findViewById<Button>(id).text.contains(product.price))
        }
    }

    /**
     * Robolectric's canvas keeps no pixels, so Glide's crop loses an image's colours: an image that
     * loaded shows as a bitmap, the orange default as a colour.
     */
    @Test
    fun backgroundFollowsTheExtras() {
        // With fromMeditation set, the screen must show an image.
        assertTrue(awaitBackground(open(Intent().putExtra("fromMeditation", true))) { it is BitmapDrawable } is BitmapDrawable)

        val file = File(context.filesDir, "background.png")
        file.outputStream().use {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // local_background names the green PNG just written; its colour is lost, so only the
        // drawable's type is checked.
        assertTrue(awaitBackground(open(Intent().putExtra("local_background", file.path))) { it is BitmapDrawable } is BitmapDrawable)

        // Without extras, the orange colour resource appears as a ColorDrawable; waiting for any
        // non-null drawable is enough.
        assertEquals(context.getColor(R.color.orange), (awaitBackground(open()) { it != null } as ColorDrawable).color)
    }

    @Test
    fun ownedYearlyIsMarkedAndMonthlyStillLaunchesUnpaid() {
        // Owned before opening, so the screen's start-up purchase query finds it.
        own(yearly)
        val screen = open()

        val yearlyButton = screen.findViewById<Button>(R.id.btnYearlySubscriptions)
        // The owned plan's button shows its plain title, without a price, in bold.
        assertEquals(context.getString(R.string.sub_title_yearly), yearlyButton.text.toString())
        assertEquals(Typeface.BOLD, yearlyButton.typeface.style)
        // Monthly is not owned, so launchBillingFlow answers USER_CANCELED once the looper idles.
        screen.findViewById<Button>(R.id.btnMonthlySubscriptions).performClick()
        idle()
        // The stand-in's unpaid answer.
        assertFalse(broadcasts.single().hasExtra("isSubscribed"))
    }

    @Test
    fun ownedLifetimeHidesTheOtherPlans() {
        own(lifetime)
        val screen = open()

        assertEquals(context.getString(R.string.sub_title_onetime), screen.findViewById<Button>(R.id.btnOneTimeSubscriptions).text.toString())
        // Owning the one-time product sets the other three buttons to GONE.
        buttonIds.minus(R.id.btnOneTimeSubscriptions).forEach { assertEquals(View.GONE, screen.findViewById<Button>(it).visibility) }
    }

    /**
     * The store answers ITEM_ALREADY_OWNED only for the product asked for, and the screen then
     * stores that product's entitlement.
     */
    @Test
    fun eachButtonBuysItsOwnProduct() {
        val entitlements = listOf("monthlySubscribed", "yearlySubscribed", "lifetimePurchased", "adsRemoved")
        // Product, button and preference key are zipped in one order, and each round owns only
        // that round's product.
        listOf(monthly, yearly, lifetime, removeAds).zip(buttonIds).zip(entitlements).forEach { (productAndButton, entitlement) ->
            BillingClient.ownedPurchases.clear()
            val purchase = own(productAndButton.first)
            open().findViewById<Button>(productAndButton.second).performClick()
            idle()

            // acknowledgePurchase sets isAcknowledged on this same Purchase object, so the test
            // sees the change directly.
            assertTrue(purchase.isAcknowledged)
            // Only the clicked product's key may be true, so a button wired to another product
            // fails here.
            assertEquals(listOf(entitlement), storedEntitlements())
            // commit() clears the file at once, before the next round reads it.
            context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).edit().clear().commit()
        }
    }

    @Test
    fun purchasedResultIsAcknowledgedAndStored() {
        val screen = open()
        // Owned only after opening, so the start-up query misses it, but acknowledgePurchase still
        // finds it by its token.
        val purchase = own(yearly)

        // The listener is called directly with OK and a PURCHASED purchase, since
        // launchBillingFlow here never completes a payment.
        screen.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.OK), mutableListOf(purchase))
        idle()

        assertTrue(broadcasts.single().getBooleanExtra("isSubscribed", false))
        assertTrue(purchase.isAcknowledged)
        assertEquals(listOf("yearlySubscribed"), storedEntitlements())
    }

    @Test
    fun alreadyOwnedAfterMonthlyTapMarksMonthly() {
        val screen = open()
        val monthlyButton = screen.findViewById<Button>(R.id.btnMonthlySubscriptions)
        // The tap is what tells the screen which product is meant.
        monthlyButton.performClick()

        // ITEM_ALREADY_OWNED comes with null purchases, so the monthly button can be marked only
        // through the earlier tap.
        screen.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED), null)
        idle()

        assertEquals(context.getString(R.string.sub_title_monthly), monthlyButton.text.toString())
        assertTrue(broadcasts.first().getBooleanExtra("isSubscribed", false))
    }

    @Test
    fun backClosesTheScreen() {
        val screen = open()
        screen.findViewById<ImageView>(R.id.imgSubsBack).performClick()

        // Clicking the back image finishes the activity.
        assertTrue(screen.isFinishing)
    }

    /**
     * Builds the screen through create, start and resume with the given extras, then idles so that
     * the connection, price and purchase answers BillingClient posted have all run.
     */
    private fun open(extras: Intent = Intent()): SubscriptionActivity {
        val screen = Robolectric.buildActivity(SubscriptionActivity::class.java, extras.setClass(context, SubscriptionActivity::class.java))
            .setup().get()
        idle()
        return screen
    }

    /**
     * Adds a PURCHASED purchase of one product to the static list and returns it; its token
     * "token-<sku>" is what acknowledgePurchase matches.
     */
    private fun own(sku: String): Purchase {
        val purchase = Purchase(listOf(sku), "token-$sku", Purchase.PurchaseState.PURCHASED)
        BillingClient.ownedPurchases += purchase
        return purchase
    }

    /**
     * The keys in app_preferences whose value is true, which are the entitlements AppPreferences
     * wrote.
     */
    private fun storedEntitlements() =
        context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).all.filterValues { it == true }.keys.toList()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Glide loads off the main thread and hands the result to it.
     */
    private fun awaitBackground(screen: SubscriptionActivity, shown: (Drawable?) -> Boolean): Drawable? {
        val background = screen.findViewById<ImageView>(R.id.subscriptionActivity)
        // Up to 500 rounds of 10 ms, about five seconds, draining the main looper each time; after
        // that, whatever is shown is returned for the caller's assertion.
        repeat(500) {
            idle()
            if (shown(background.drawable)) return background.drawable
            Thread.sleep(10)
        }
        return background.drawable
    }
}
