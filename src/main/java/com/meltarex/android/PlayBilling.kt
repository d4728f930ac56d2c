/*
 * Sells one one-time in-app product through the Google Play Billing client and turns completed
 * purchases into a server-verified balance. connect builds a single client. Once setup succeeds,
 * it loads the product's details and offer token, then checks existing purchases through recover.
 * purchase opens checkout with those cached values. Purchase updates from the listener and from
 * recover both go to reconcile, which sends each purchased token to verifyOnServer inside the
 * given scope. A generation counter, raised by close, marks each connection so that callbacks from
 * a closed client change nothing.
 */
package com.meltarex.android

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Results reach the caller only through balanceChanged and status, since every public method
 * returns Unit; verifyOnServer runs inside a coroutine launched in scope.
 */
class PlayBilling(
    context: Context,
    private val productId: String?,
    private val scope: CoroutineScope,
    private val verifyOnServer: suspend (String) -> Balance,
    private val balanceChanged: (Balance) -> Unit,
    private val status: (String) -> Unit,
) {
    private val appContext = context.applicationContext
    private var client: BillingClient? = null
    private var product: ProductDetails? = null; private var offerToken: String? = null
    /**
     * Each callback compares the generation it captured with this value and does nothing once
     * close has raised it.
     */
    internal var generation = 0; private val configured get() = false

    fun connect() {
        if (!configured) { status(Failure.NOT_CONFIGURED.userMessage); return }
        // A second call keeps the existing client until close clears it.
        if (client != null) return
        // Captured so the listeners below can tell whether this client has since been closed.
        val session = generation
        client = BillingClient.newBuilder(appContext)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .enableAutoServiceReconnection()
            .setListener { result, purchases ->
                if (session != generation) return@setListener
                when (result.responseCode) {
                    // Play may pass null purchases, and an empty list is reconciled then.
                    BillingClient.BillingResponseCode.OK -> reconcile(purchases.orEmpty(), session)
                    // A cancelled checkout sends no status.
                    BillingClient.BillingResponseCode.USER_CANCELED -> Unit
                    else -> status("Google Play is unavailable. No credit has been confirmed.")
                }
            }
            .build()
        client?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (session != generation) return
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    status("Google Play is unavailable.")
                    return
                }
                // Runs only after a successful setup; the product is requested before recover
                // queries owned purchases.
                loadProduct(session)
                recover()
            }

            override fun onBillingServiceDisconnected() {
                // Auto-reconnect is enabled, so only the disconnect is reported here.
                if (session == generation) status("Reconnect to Google Play to check pending purchases.")
            }
        })
    }

    internal fun loadProduct(session: Int) {
        val params = QueryProductDetailsParams.newBuilder().setProductList(listOf(
            QueryProductDetailsParams.Product.newBuilder().setProductId(requireNotNull(productId)).setProductType(BillingClient.ProductType.INAPP).build(),
        )).build()
        client?.queryProductDetailsAsync(params) { result, details ->
            if (session != generation) return@queryProductDetailsAsync
            // singleOrNull yields null when no entry, or more than one entry, has this id, and
            // either case ends as unavailable below.
            val found = details.productDetailsList.singleOrNull { it.productId == productId }
            // Only a plain offer counts: rental and preorder offers are skipped, and two plain
            // offers also give null.
            val offer = found?.oneTimePurchaseOfferDetailsList?.singleOrNull {
                it.rentalDetails == null && it.preorderDetails == null
            }
            if (result.responseCode != BillingClient.BillingResponseCode.OK || found == null || offer == null) {
                product = null; offerToken = null; status("The investigation credit is unavailable."); return@queryProductDetailsAsync
            }
            // Stored together because purchase needs both before it opens checkout.
            product = found; offerToken = offer.offerToken
            status("One Verified Deep Scan credit · ${offer.formattedPrice}")
        }
    }

    fun purchase(activity: Activity, opaqueAccountBinding: String) {
        val client = client
        // The binding must be 32 to 64 letters, digits, underscores or hyphens, so a 31-character
        // value gets the same message as a missing client.
        if (!configured || client == null || !client.isReady || !opaqueAccountBinding.matches(Regex("^[A-Za-z0-9_-]{32,64}$"))) {
            status(Failure.NOT_CONFIGURED.userMessage); return
        }
        // Before loadProduct succeeds, or after it fails, this returns without any status.
        val details = product ?: return; val offer = offerToken ?: return
        val params = BillingFlowParams.newBuilder()
            .setObfuscatedAccountId(opaqueAccountBinding)
            .setProductDetailsParamsList(listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).setOfferToken(offer).build(),
            )).build()
        // OK only means checkout opened; the purchase itself arrives later at the listener set in
        // connect.
        val result = client.launchBillingFlow(activity, params)
        if (result.responseCode != BillingClient.BillingResponseCode.OK) status("Checkout did not open. No credit has been confirmed.")
    }

    fun recover() {
        if (!configured) return
        val client = client ?: return
        if (!client.isReady) return
        val session = generation
        // Lists in-app purchases Play still reports, so one missed while disconnected is verified
        // again; a failed query is ignored.
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()) { result, purchases ->
            if (session == generation && result.responseCode == BillingClient.BillingResponseCode.OK) reconcile(purchases, session)
        }
    }

    /**
     * Keeps only purchases whose product list is exactly this one product, so a purchase covering
     * several products is skipped; states other than purchased and pending are ignored.
     */
    private fun reconcile(purchases: List<Purchase>, session: Int) = purchases.filter { it.products == listOf(productId) }.forEach {
        when (it.purchaseState) {
            Purchase.PurchaseState.PURCHASED -> scope.launch {
                try {
                    val balance = verifyOnServer(it.purchaseToken)
                    // A result that arrives after close is dropped.
                    if (session == generation) { balanceChanged(balance); status("Credit balance verified by Dark Nova.") }
                } catch (error: CancellationException) { throw error } catch (error: Exception) {
                    if (session == generation) status("Purchase verification is pending. Reconnect to reconcile it safely.")
                }
            }
            Purchase.PurchaseState.PENDING -> status("Payment is pending. A credit will appear after server verification.")
        }
    }

    /**
     * Raising generation first makes every callback still queued for the old client return without
     * effect.
     */
    fun close() { generation++; client?.endConnection(); client = null; product = null; offerToken = null }
}
