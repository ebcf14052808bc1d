/*
 * Runs a purchase screen for two subscriptions and two one-time products on top of the Play
 * Billing client. onCreate builds the client with this activity as its purchase, connection and
 * SKU-details listener, then starts the connection. When setup succeeds, prices for all four SKUs
 * are written onto the buttons, and owned purchases are then queried to restyle those buttons.
 * Taps query one SKU and launch its billing flow. The outcome arrives in onPurchasesUpdated, which
 * broadcasts a local "isSubscribed" intent and acknowledges new purchases, then records
 * entitlements in AppPreferences. Every billing call assumes the client lives between onCreate and
 * onDestroy.
 */
package com.selmevel.rainonleaves.ui.subscription

import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.selmevel.rainonleaves.R
import com.selmevel.rainonleaves.prefs.AppPreferences
import com.selmevel.rainonleaves.ui.ROLActivity

class SubscriptionActivity : ROLActivity(), PurchasesUpdatedListener, BillingClientStateListener,
    SkuDetailsResponseListener {

    /**
     * Assigned in onCreate before any listener on this activity can be called; onDestroy ends its
     * connection.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Written only by onSkuDetailsResponse and shown on the button at once. For example, a price
     * of "$4.99" becomes "MONTHLY\n $4.99/month".
     */
    private var monthlyPrice = ""
    private val subscriptionHelper by lazy { SubscriptionHelper(this) }
    private var yearlyPrice = ""
    /**
     * Set by the monthly and yearly taps and read only for ITEM_ALREADY_OWNED, to choose which
     * subscription button to mark as current; while empty, that when matches nothing.
     */
    var pendingPlan = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription)

        loadBackground()

        val builder = BillingClient.newBuilder(this)
        // Lets purchases that are not yet paid reach onPurchasesUpdated in a pending state;
        // acknowledgePurchases skips them because it handles only PURCHASED.
        builder.enablePendingPurchases()
        builder.setListener(this)

        billingClient = builder.build()
        // The connection is asynchronous; onBillingSetupFinished continues the flow once it is set
        // up.
        billingClient.startConnection(this)
        // Listeners are bound without waiting for setup, so purchase taps rely on the client being
        // connected by the time they run.
        bindClickListeners()
    }

    override fun onBillingServiceDisconnected() {
    }

    override fun onDestroy() {
        billingClient.endConnection()
        super.onDestroy()
    }

    fun bindClickListeners() {
        val btnMonthly = findViewById<Button>(R.id.btnMonthlySubscriptions)
        val btnYearly = findViewById<Button>(R.id.btnYearlySubscriptions)
        val btnOneTime = findViewById<Button>(R.id.btnOneTimeSubscriptions)
        val btnRemoveAds = findViewById<Button>(R.id.btnRemoveAdsSubscriptions)

        // launchMonthlyPurchase only starts an async query, so pendingPlan is assigned before any
        // purchase result can come back.
        btnMonthly.setOnClickListener {
            launchMonthlyPurchase()
            pendingPlan = "monthlyRequired"
        }

        btnYearly.setOnClickListener {
            launchYearlyPurchase()
            pendingPlan = "yearlyRequired"
        }

        // One-time and remove-ads taps leave pendingPlan unchanged.
        btnOneTime.setOnClickListener {
            launchOneTimePurchase()
        }

        btnRemoveAds.setOnClickListener {
            launchRemoveAdsPurchase()
        }

        findViewById<ImageView>(R.id.imgSubsBack).setOnClickListener {
            onBackPressed()
        }

    }

    /**
     * Marks monthly as the owned plan: the price label becomes the title string, monthly is bolded
     * and yearly unbolded. The yearly button is rebound so a yearly tap no longer sets
     * pendingPlan.
     */
    private fun setupMonthlyButton() {
        findViewById<Button>(R.id.btnMonthlySubscriptions)
            .text = getString(R.string.sub_title_monthly)
        setButtonBold(findViewById(R.id.btnMonthlySubscriptions))
        setButtonNormal(findViewById(R.id.btnYearlySubscriptions))
        findViewById<Button>(R.id.btnYearlySubscriptions)
            .setOnClickListener { launchYearlyPurchase() }


    }

    /**
     * Mirror of setupMonthlyButton with the roles swapped; a monthly tap afterwards no longer sets
     * pendingPlan.
     */
    private fun setupYearlyButton() {
        findViewById<Button>(R.id.btnYearlySubscriptions)
            .text = getString(R.string.sub_title_yearly)
        setButtonBold(findViewById(R.id.btnYearlySubscriptions))
        setButtonNormal(findViewById(R.id.btnMonthlySubscriptions))
        findViewById<Button>(R.id.btnMonthlySubscriptions)
            .setOnClickListener { launchMonthlyPurchase() }
    }

    /**
     * Fetches details for the monthly subscription SKU only, then on OK launches the billing flow
     * with the first returned SkuDetails. A non-OK result is dropped silently, and the purchase
     * outcome arrives in onPurchasesUpdated rather than here.
     */
    private fun launchMonthlyPurchase() {
        val skuList = ArrayList<String>()
        skuList.add("com.selmevel.rainonleaves.monthlysubs")
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType("subs")
        val launchParams = params.build()
        billingClient.querySkuDetailsAsync(
            launchParams
        ) { result, skuDetailsList ->
            // Process the result.
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                val billingParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetailsList!![0])
                    .build()
                billingClient.launchBillingFlow(this, billingParams)

            }
        }
    }

    /**
     * Same pattern as launchMonthlyPurchase, but the SKU is queried with type "inapp" because it
     * is a one-time product.
     */
    private fun launchOneTimePurchase() {
        val skuList = ArrayList<String>()
        skuList.add("com.relaxsoul.onetimebuy")
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType("inapp")
        val launchParams = params.build()
        billingClient.querySkuDetailsAsync(
            launchParams
        ) { result, skuDetailsList ->
            // Process the result.
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                val billingParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetailsList!![0])
                    .build()
                billingClient.launchBillingFlow(this, billingParams)
            }

        }
    }

    /**
     * Same in-app pattern, for the remove-ads product.
     */
    private fun launchRemoveAdsPurchase() {
        val skuList = ArrayList<String>()
        skuList.add("com.relaxsoul.brainwaves.removeads")
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType("inapp")
        val launchParams = params.build()
        billingClient.querySkuDetailsAsync(
            launchParams
        ) { result, skuDetailsList ->
            // Process the result.
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                val billingParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetailsList!![0])
                    .build()
                billingClient.launchBillingFlow(this, billingParams)
            }

        }
    }

    /**
     * Same pattern as launchMonthlyPurchase, for the yearly subscription SKU.
     */
    private fun launchYearlyPurchase() {
        val skuList = ArrayList<String>()
        skuList.add("com.selmevel.rainonleaves.yearlysubs")
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType("subs")
        val launchParams = params.build()
        billingClient.querySkuDetailsAsync(
            launchParams
        ) { result, skuDetailsList ->

            // Process the result.
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                val billingParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetailsList!![0])
                    .build()
                billingClient.launchBillingFlow(this, billingParams)
            }
        }
    }

    /**
     * Does nothing unless the client is connected. Owned subscriptions are read first, and in-app
     * purchases only inside that OK callback. For example, owning the yearly subscription and
     * remove-ads leaves yearly bold, monthly normal, and remove-ads retitled and bold.
     */
    private fun queryActivePurchases() {
        if (billingClient.isReady) {
            billingClient.queryPurchasesAsync("subs") { subsResult, listSub ->
                if (subsResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    for (purchase in listSub) {
                        for (sku in purchase.skus) {
                            // Matching ignores case. If both subscriptions were owned, the one
                            // handled last stays bold, while both buttons keep their title text.
                            if (sku.equals("com.selmevel.rainonleaves.monthlysubs", ignoreCase = true))
                                setupMonthlyButton()
                            else if (sku.equals("com.selmevel.rainonleaves.yearlysubs", ignoreCase = true))
                                setupYearlyButton()
                        }
                    }

                    // Nested, so a failed subscriptions query also skips all in-app restyling.
                    billingClient.queryPurchasesAsync("inapp") { inappResult, listProduct ->
                        if (inappResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            for (purchase in listProduct) {
                                for (sku in purchase.skus) {
                                    // A lifetime purchase hides monthly, yearly and remove-ads,
                                    // leaving only the one-time button, retitled and bold.
                                    if (sku.equals("com.relaxsoul.onetimebuy", ignoreCase = true)) {
                                        findViewById<Button>(R.id.btnMonthlySubscriptions).visibility = View.GONE
                                        findViewById<Button>(R.id.btnYearlySubscriptions).visibility = View.GONE
                                        findViewById<Button>(R.id.btnRemoveAdsSubscriptions).visibility = View.GONE
                                        findViewById<Button>(R.id.btnOneTimeSubscriptions).text = getString(R.string.sub_title_onetime)
                                        setButtonBold(findViewById(R.id.btnOneTimeSubscriptions))
                                    }
                                    else if(sku.equals("com.relaxsoul.brainwaves.removeads", ignoreCase = true)) {
                                        findViewById<Button>(R.id.btnRemoveAdsSubscriptions).text = getString(R.string.sub_title_removeads)
                                        setButtonBold(findViewById(R.id.btnRemoveAdsSubscriptions))
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks the background from intent extras. "fromMeditation" wins over "local_background";
     * failing both, the background is a solid orange drawable.
     */
    private fun loadBackground() {
        val localBackground = intent.getStringExtra("local_background")
        val fromMeditation = intent.getBooleanExtra("fromMeditation", false)

        when {
            fromMeditation -> {
                Glide.with(this).load(R.drawable.ic_unlimited_sounds)
                    .into(findViewById<ImageView>(R.id.subscriptionActivity))
            }

            localBackground != null -> {
                // The cache signature is the string itself, so the same value reuses the
                // disk-cached image. The orange placeholder and error drawable keep the view
                // filled while loading or after a failure.
                val options = RequestOptions()
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .signature(ObjectKey(localBackground))

                Glide.with(this)
                    .load(localBackground)
                    .apply(options)
                    .placeholder(R.color.orange)
                    .error(R.color.orange)
                    .into(findViewById<ImageView>(R.id.subscriptionActivity))
            }

            else -> {
                Glide.with(this)
                    .load(ColorDrawable(ContextCompat.getColor(this, R.color.orange)))
                    .into(findViewById<ImageView>(R.id.subscriptionActivity))
            }
        }
    }

    /**
     * Always sends the "isSubscribed" broadcast, including for codes not listed, such as a user
     * cancel. The extra is set only for OK with at least one PURCHASED item, or for
     * ITEM_ALREADY_OWNED, so receivers otherwise find it absent.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, list: MutableList<Purchase>?) {
        val intent = Intent("isSubscribed")

        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // A null list makes the comparison false. Purchases that are only pending do not
                // set the extra.
                if (list?.any { it.purchaseState == Purchase.PurchaseState.PURCHASED } == true) {
                    intent.putExtra("isSubscribed", true)
                }

                if (!list.isNullOrEmpty()) {
                    // One full subscriptions-then-in-app query chain runs per purchase, so two
                    // purchases trigger two chains. Each chain applies the same styling.
                    list.forEach { queryActivePurchases() }
                    acknowledgePurchases(list)
                }
            }

            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
            }

            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
            }

            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                // The extra is set whatever the list holds; pendingPlan alone decides which
                // subscription button is restyled.
                intent.putExtra("isSubscribed", true)

                when (pendingPlan) {
                    "monthlyRequired" -> setupMonthlyButton()
                    "yearlyRequired" -> setupYearlyButton()
                }

                // The list may be null for this code, in which case nothing is acknowledged.
                if (!list.isNullOrEmpty()) {
                    acknowledgePurchases(list)
                }
            }
        }

        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(intent)
    }

    /**
     * Acknowledges each purchase that is PURCHASED and not yet acknowledged, by its token.
     * Entitlements are granted only in an OK acknowledgement callback, so already-acknowledged
     * purchases or failed acknowledgements never reach grantEntitlements from here.
     */
    private fun acknowledgePurchases(purchases: List<Purchase>?) {
        if (purchases.isNullOrEmpty()) return
        for (purchase in purchases) {
            if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED || purchase.isAcknowledged) {
                continue
            }
            val params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()

            billingClient.acknowledgePurchase(params) { ack ->
                if (ack.responseCode == BillingClient.BillingResponseCode.OK) {
                    grantEntitlements(purchase)
                }
            }
        }
    }

    /**
     * Maps each SKU to one AppPreferences flag by exact, case-sensitive match, unlike
     * queryActivePurchases. Unknown SKUs are ignored, and flags are only ever set to true here.
     */
    private fun grantEntitlements(purchase: Purchase) {
        for (sku in purchase.skus) {

            when (sku) {
                "com.selmevel.rainonleaves.monthlysubs" -> subscriptionStore.setMonthlySubscribed(true)

                "com.selmevel.rainonleaves.yearlysubs" -> subscriptionStore.setYearlySubscribed(true)

                "com.relaxsoul.onetimebuy" -> subscriptionStore.setLifetimePurchased(true)

                "com.relaxsoul.brainwaves.removeads" -> subscriptionStore.setAdsRemoved(true)

            }


        }
    }

    /**
     * On success, the same four SKUs are queried twice, first as "subs" and then as "inapp"; each
     * query returns only SKUs of its own type. Both responses land in onSkuDetailsResponse and
     * together cover every button. A failed setup leaves the layout's default texts and queries no
     * purchases.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            val skuList = ArrayList<String>()
            skuList.add("com.selmevel.rainonleaves.monthlysubs")
            skuList.add("com.selmevel.rainonleaves.yearlysubs")
            skuList.add("com.relaxsoul.onetimebuy")
            skuList.add("com.relaxsoul.brainwaves.removeads")
            val params = SkuDetailsParams.newBuilder()
            params.setSkusList(skuList).setType("subs")
            billingClient.querySkuDetailsAsync(params.build(), this)
            // The second build reuses the builder with the same SKU list, now with type "inapp".
            params.setType("inapp")
            billingClient.querySkuDetailsAsync(params.build(), this)
        }

    }

    private fun setButtonNormal(button: Button) {
        button.setTypeface(button.typeface, Typeface.NORMAL)
    }

    /**
     * Called once per query from onBillingSetupFinished, so twice. For example, the lifetime label
     * is "LIFE TIME\n  " followed by the price.
     */
    override fun onSkuDetailsResponse(result: BillingResult, skuDetails: MutableList<SkuDetails>?) {
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            if (!skuDetails.isNullOrEmpty()) {
                for (skuDetail in skuDetails) {
                    Log.i("checkSku", skuDetail.price)
                    // Price labels are written before queryActivePurchases runs, which may then
                    // overwrite an owned item's text with its title string.
                    when (skuDetail.sku) {
                        "com.selmevel.rainonleaves.monthlysubs" -> {
                            monthlyPrice = "MONTHLY\n " + skuDetail.price + "/month"

                            findViewById<Button>(R.id.btnMonthlySubscriptions)
                                .text = monthlyPrice

                        }

                        "com.selmevel.rainonleaves.yearlysubs" -> {
                            // The leading and trailing spaces are part of the displayed yearly
                            // label.
                            yearlyPrice =
                                " YEARLY\n " + skuDetail.price + "/year   "
                            findViewById<Button>(R.id.btnYearlySubscriptions)
                                .text = yearlyPrice
                        }

                        "com.relaxsoul.onetimebuy" -> {
                            findViewById<Button>(R.id.btnOneTimeSubscriptions)
                                .text = "LIFE TIME\n  " + skuDetail.price

                        }

                        "com.relaxsoul.brainwaves.removeads" -> {
                            findViewById<Button>(R.id.btnRemoveAdsSubscriptions)
                                .text = "REMOVE ADS\n " + skuDetail.price
                        }

                    }
                }
            }

                // Outside the empty check, so every OK response triggers a purchase query, even
                // one with no details.
                queryActivePurchases()
        }
    }

    private fun setButtonBold(button: Button) {
        button.setTypeface(button.typeface, Typeface.BOLD)
    }

    /**
     * Created on first use in grantEntitlements, which runs only after onCreate, when the activity
     * context is usable.
     */
    private val subscriptionStore by lazy { AppPreferences(this) }

    /**
     * This ROLActivity hook is left empty; this screen does not act on activity results.
     */
    override fun onActivityResultReceived(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    /**
     * This ROLActivity hook is left empty; this screen does not act on a refresh.
     */
    override fun onRefresh() {
    }

}
