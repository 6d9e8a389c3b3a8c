/*
 * Wraps one Play Billing connection in a process-wide object. connect binds once and, when setup
 * succeeds, caches product details and consumes purchases left from earlier sessions. buy launches
 * the sheet for a cached product and keeps the caller's callback; Play's updates then flow through
 * purchaseListener into handlePurchase, and every outcome goes through report. The client, ready
 * flag, product cache and single pending callback are shared, so buy only succeeds after setup and
 * product loading have finished.
 */
package com.evdelix.audiopro

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

/** The tip jar — a Play in-app purchase of a "thanks", consumed so the same
 *  tip can be bought again. */
object Tips {
    /** The product ids: tip_1 … tip_5, one per dollar amount. */
    private val PRODUCT_IDS = (1..5).map { "tip_$it" }

    enum class Result { THANKS, PENDING, CANCELED, NOT_AVAILABLE, FAILED }

    /** Feature switch for the tip jar; it ships disabled. */
    const val ENABLED = false

    /**
     * Lets report deliver callbacks on the UI thread whatever thread billing answers on.
     */
    private val main = Handler(Looper.getMainLooper())
    private var client: BillingClient? = null
    private var ready = false
    /**
     * Holds the callback of the latest buy; report clears it, so each buy gets at most one result.
     */
    private var onResult: ((Result) -> Unit)? = null
    /**
     * Keyed by product id, matching the "tip_$dollars" lookup in buy.
     */
    private val products = HashMap<String, ProductDetails>()

    // Play's purchase updates; every completed purchase gets consumed.
    private val purchaseListener = PurchasesUpdatedListener { result, purchases ->
        when (result.responseCode) {
            // Live updates pass tell = true so the waiting buy callback hears the outcome.
            BillingClient.BillingResponseCode.OK ->
                purchases?.forEach { handlePurchase(it, tell = true) }
            BillingClient.BillingResponseCode.USER_CANCELED -> report(Result.CANCELED)
            else -> report(Result.FAILED)
        }
    }

    /** Idempotent: binds once, then caches the products and finishes leftover purchases. */
    fun connect(context: Context) {
        // The early return makes repeated calls cheap. Because client is assigned before
        // startConnection, a second call during setup also returns.
        if (client != null) return
        // The application context keeps this long-lived object from holding on to an Activity.
        val c = BillingClient.newBuilder(context.applicationContext)
            .setListener(purchaseListener)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .enableAutoServiceReconnection()
            .build()
        client = c
        try {
            c.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    // On a failed setup ready stays false, but client stays set, so later connect
                    // calls return early and buy keeps reporting NOT_AVAILABLE.
                    if (result.responseCode != BillingClient.BillingResponseCode.OK) return
                    ready = true
                    loadProducts(c)
                    finishLeftovers(c)
                }
                // Clears ready so buy refuses until setup finishes again; the product cache is
                // kept.
                override fun onBillingServiceDisconnected() { ready = false }
            })
        } catch (_: Throwable) {
            // Billing unavailable — stay disconnected.
            client = null
        }
    }

    /** Open the Play sheet for the tip of the given dollar amount; an unknown
     *  amount or an unready client reports NOT_AVAILABLE. One callback per tap. */
    fun buy(activity: Activity, dollars: Int, callback: (Result) -> Unit) {
        val c = client
        val details = products["tip_$dollars"]
        if (c == null || !ready || details == null) {
            // Triggers a first connection but still answers NOT_AVAILABLE; the user has to tap
            // again once products have loaded. For example, buy(activity, 7) finds no "tip_7" and
            // also reports NOT_AVAILABLE.
            if (c == null) connect(activity)
            callback(Result.NOT_AVAILABLE)
            return
        }
        // Stored before launching so the purchase update can reach this callback; a newer buy
        // replaces an older, unanswered one.
        onResult = callback
        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(details).build()
        val flow = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productParams)).build()
        val launch = c.launchBillingFlow(activity, flow)
        // A failed launch reports at once and clears the callback, so a stray later update is
        // dropped.
        if (launch.responseCode != BillingClient.BillingResponseCode.OK) report(Result.FAILED)
    }

    private fun loadProducts(c: BillingClient) {
        val list = PRODUCT_IDS.map {
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it).setProductType(BillingClient.ProductType.INAPP).build()
        }
        c.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder().setProductList(list).build()
        ) { result, details ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK)
                // A failed query leaves the cache as it was, so buy keeps reporting NOT_AVAILABLE
                // for those tips.
                details.productDetailsList.forEach { products[it.productId] = it }
        }
    }

    private fun finishLeftovers(c: BillingClient) {
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP).build()
        c.queryPurchasesAsync(params) { result, purchases ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK)
                // Leftovers use tell = false: they are consumed silently and never answer a
                // callback from the current buy.
                purchases.forEach { handlePurchase(it, tell = false) }
        }
    }

    private fun handlePurchase(p: Purchase, tell: Boolean) {
        // Returns only when connect has reset client after a failed bind.
        val c = client ?: return
        when (p.purchaseState) {
            Purchase.PurchaseState.PURCHASED -> {
                // Paid means consume, so the tip can be bought again.
                val params = ConsumeParams.newBuilder().setPurchaseToken(p.purchaseToken).build()
                // THANKS is reported only after consumption succeeds; a failed consume reports
                // FAILED even though payment went through.
                c.consumeAsync(params) { result, _ ->
                    if (tell) report(
                        if (result.responseCode == BillingClient.BillingResponseCode.OK)
                            Result.THANKS else Result.FAILED)
                }
            }
            // Pending tips are not consumed here; ones still owned at the next setup are finished
            // by finishLeftovers.
            Purchase.PurchaseState.PENDING -> if (tell) report(Result.PENDING)
            else -> Unit
        }
    }

    private fun report(r: Result) {
        // Without a waiting callback, the result is dropped.
        val cb = onResult ?: return
        onResult = null
        // Posting runs the callback on the main thread after the current billing callback returns.
        main.post { cb(r) }
    }
}
