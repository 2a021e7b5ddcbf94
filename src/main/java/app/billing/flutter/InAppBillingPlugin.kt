package app.billing.flutter

import android.app.Activity
import android.os.Build
import android.util.Base64
import android.util.Log
import androidx.annotation.NonNull
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.nio.charset.Charset

// Kotlin class definition with three interfaces implemented
class InAppBillingPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {

    // Set up a companion object for constant values or static members
    companion object {
        // Define a tag for logging
        private val logTag = InAppBillingPlugin::class.simpleName
    }

    // Declare and initialize variables
    private lateinit var channel: MethodChannel
    private lateinit var billingClient: BillingClient
    private var activityBinding: ActivityPluginBinding? = null
    private lateinit var activity: Activity
    /**
     * This is the in-app SKU whose purchase is in progress. It is non-null only between
     * launchBilling and the listener handling that purchase.
     */
    private var purchasingSku: SkuDetails? = null
    private val inAppSkuList = ArrayList<SkuDetails>()
    private val subsSkuList = ArrayList<SkuDetails>()
    /**
     * This is the subscription SKU in progress, set by subscribeProduct or changeSubscription.
     */
    private var selectedSku: SkuDetails? = null
    private var upgradeFlag = false
    /**
     * This is non-null only during a subscription change. It decides which event the listener
     * sends to Dart.
     */
    private var oldToken: String? = null

    // Lifecycle method called when the plugin is attached to the Flutter engine
    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // Initialize the MethodChannel with a unique channel name
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "in_app_plugin")
        // Set the MethodCallHandler for handling method calls from Dart code
        channel.setMethodCallHandler(this)
    }

    // Lifecycle method called when the plugin is attached to an activity
    override fun onAttachedToActivity(@NonNull binding: ActivityPluginBinding) {
        // Store the activity reference and activity binding
        activity = binding.activity
        // Reattaching after a configuration change calls this again, so each attach builds and
        // connects a new BillingClient bound to the new activity.
        activityBinding = binding
        // Setup the BillingClient when attached to an activity
        setupBillingClient()
    }


    // Handle method calls from Dart code
    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
        // "pastPurchase" queries synchronously with the raw type, while "queryPastPurchases" maps
        // "in_app" and queries asynchronously.
        when (call.method) {
            "getPlatformVersion" -> result.success("Android ${Build.VERSION.RELEASE}")
            "getSkuDetails" -> querySkuDetails(call, result)
            "launchBilling" -> launchBilling(call, result)
            "subscribeProduct" -> subscribeProduct(call, result)
            "queryPastPurchases" -> queryPastPurchases(call, result)
            "changeSubscription" -> changeSubscription(call, result)
            "pastPurchase" -> queryPastPurchase(call, result)
            else -> result.notImplemented()
        }
    }

    // Query and retrieve detailed information about specific product SKUs
    private fun querySkuDetails(call: MethodCall, result: Result) {
        // Extract parameters from the method call
        val skuList = call.argument<ArrayList<String>?>("skuList") ?: arrayListOf()
        // "in_app" selects INAPP, and every other value, including null, selects SUBS.
        val type = call.argument<String>("type")

        // Set up SkuDetailsParams to specify parameters for the SKU details query
        val skuDetailsParams = SkuDetailsParams.newBuilder()
            .setSkusList(skuList)
            .setType(if (type == "in_app") BillingClient.SkuType.INAPP else BillingClient.SkuType.SUBS)
            .build()

        // Use BillingClient to asynchronously query detailed information about product SKUs
        billingClient.querySkuDetailsAsync(skuDetailsParams) { billingResult, skuDetailsList ->
            Log.e(logTag, billingResult.responseCode.toString())
            Log.e(logTag, " ${billingResult.debugMessage}")
            Log.e(logTag, "${skuDetailsList?.size}")

            // A null list replies at once with an empty list. The later null checks keep the
            // result from being answered twice.
            if (skuDetailsList == null) {
                result.success(emptyList<Any>()) // Return an empty list if there are no details
            }

            // Store the retrieved SKU details in the appropriate list based on the type
            if (type == "in_app") {
                // The cache is cleared before refilling, so it holds only the latest query for
                // this type. launchBilling and subscribeProduct look SKUs up here, so
                // getSkuDetails must run first.
                inAppSkuList.clear()
                skuDetailsList?.let { inAppSkuList.addAll(it) }
            } else {
                subsSkuList.clear()
                skuDetailsList?.let { subsSkuList.addAll(it) }
            }

            // Convert SKU details to a list of serializable objects
            val skuDetails = ArrayList<Any?>()
            skuDetailsList?.forEach { skuDetails.add(BillingDataMapper.skuDetailsToMap(it)) }

            Log.e("getSkuDetails", " ${skuDetails.size}")
            // The empty list has already been sent when there were no details
            if (skuDetailsList != null) {
                // The billing callback may arrive off the main thread, and the Flutter result is
                // answered on the UI thread.
                activity.runOnUiThread { result.success(skuDetails) }
            }
        }
    }

    // Launch the billing flow for a specific product SKU
    private fun launchBilling(call: MethodCall, result: Result) {
        val sku = call.argument<String?>("skuId")
        val userId = call.argument<String?>("userId")
        // Only the in-app cache is searched. A SKU that is missing or not yet queried returns
        // false without launching.
        purchasingSku = inAppSkuList.firstOrNull { it.sku == sku }

        // Build BillingFlowParams for launching the purchase flow
        purchasingSku?.let {

            // userId is required and is sent Base64-encoded from its UTF-8 bytes. Base64.DEFAULT
            // appends a line break to the encoded text.
            val billingFlowParams = BillingFlowParams.newBuilder().setObfuscatedAccountId(
                Base64.encodeToString(
                    userId!!.toByteArray(Charset.forName("UTF-8")), Base64.DEFAULT
                )
            ).setSkuDetails(it).build()
            // Launch the billing flow and return success result
            billingClient.launchBillingFlow(activity, billingFlowParams)
            // true only means the flow was launched. The outcome arrives later through the
            // purchase listener as a channel event.
            result.success(true)
        } ?: run {
            // If purchasingSku is null, report false
            result.success(false)
        }
    }


    // Subscribe to a product with specified parameters and launch the subscription flow
    private fun subscribeProduct(call: MethodCall, result: Result) {
        // Reset the oldToken if not applicable
        oldToken = null

        // Extract the skuId parameter from the call
        val skuId = call.argument<String?>("skuId")

        // Find the first subscription SKU with the given skuId
        selectedSku = subsSkuList.firstOrNull { it.sku == skuId }

        // Check if selectedSku is not null before proceeding
        selectedSku?.let {
            // Build BillingFlowParams for the subscription flow
            val billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(it).build()

            // Launch the subscription flow
            billingClient.launchBillingFlow(activity, billingFlowParams)

            // Set the result to true, indicating success
            result.success(true)
        } ?: run {
            // If selectedSku is null, report false
            result.success(false)
        }
    }


    // Change the user's subscription from one SKU to another
    private fun changeSubscription(call: MethodCall, result: Result) {
        // Extract parameters from the call, such as subscription SKUs and user's token
        Log.e("changeSubscription->", subsSkuList.size.toString())
        // selectedSku must be set before the flow launches, because the listener matches the
        // resulting purchase against it.
        selectedSku = subsSkuList.firstOrNull { it.sku == call.argument<String?>("new") }
        // If the current SKU is not in the cache, its price counts as 0, so any priced new SKU is
        // flagged as an upgrade. For example, 4990000 to 9990000 micros gives true, and equal
        // prices give false.
        val oldSku = subsSkuList.firstOrNull { it.sku == call.argument<String?>("current") }
        Log.e("changeSubscription->", call.arguments.toString())
        Log.e("changeSubscription->", selectedSku?.sku.toString())
        // The token is kept so that the purchase listener can tell a plan change from a fresh
        // subscription.
        oldToken = call.argument<String>("token")

        // Launch the subscription change flow if the new SKU is found
        selectedSku?.let {
            // Determine if it's an upgrade based on the prices of old and new SKUs
            upgradeFlag = (oldSku?.priceAmountMicros ?: 0L) < it.priceAmountMicros

            // Build BillingFlowParams for the subscription change
            val billingFlowParams = BillingFlowParams.newBuilder()
                .setSubscriptionUpdateParams(
                    BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                        .setOldSkuPurchaseToken(call.argument<String>("token")!!)
                        .setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_AND_CHARGE_PRORATED_PRICE).build()
                ).setSkuDetails(it).build()

            // Launch the subscription change flow
            billingClient.launchBillingFlow(activity, billingFlowParams)

            // Set the result to true, indicating success
            result.success(true)
        } ?: run {
            // If the new SKU is not found, report false
            result.success(false)
        }
    }

    // Query and retrieve past purchases of a specific product SKU
    private fun queryPastPurchase(call: MethodCall, result: Result) {
        // Query past purchases using BillingClient and extract parameters from call
        val pastPurchases = billingClient.queryPurchases(call.argument("type")!!)
        // The raw "type" argument goes straight to queryPurchases, so the caller must pass a
        // BillingClient SkuType value, not "in_app". A missing argument throws.
        Log.e(logTag, "${pastPurchases.responseCode} ${pastPurchases.purchasesList}")

        // Log details of each past purchase if available
        pastPurchases.purchasesList?.forEach {
            Log.e(
                logTag,
                "${it.skus} ${it.purchaseState}"
            )
            Log.e(
                logTag, " ${it.isAcknowledged}"
            )
            Log.e(
                logTag, " ${it.isAutoRenewing}"
            )
        }

        val productResponse = HashMap<String, Any?>()
        // success is always true here, whatever the response code is.
        productResponse["purchaseList"] = BillingDataMapper.purchasesToList(pastPurchases.purchasesList)
        productResponse["success"] = true
        activity.runOnUiThread {
            result.success(productResponse)
        }
    }

    // Query and retrieve past purchases of all available product SKUs
    private fun queryPastPurchases(call: MethodCall, result: Result) {
        // Query past purchases asynchronously with a provided callback
        val type = if (call.argument<String>("type") == "in_app") BillingClient.SkuType.INAPP else BillingClient.SkuType.SUBS
        // Any type other than "in_app", including a missing one, queries subscriptions. The
        // billingResult is ignored, so success is always true.
        billingClient.queryPurchasesAsync(type) { billingResult, purchases ->
            // Handle the retrieved past purchases
            val responseMap = HashMap<String, Any?>()
            responseMap["pastPurchases"] = BillingDataMapper.pastPurchasesToList(purchases)
            responseMap["success"] = true
            responseMap["type"] = type

            // Run the UI operations on the main thread
            activity.runOnUiThread {
                result.success(responseMap)
            }
        }
    }


    /**
     * The purchase listener built here is the only place purchases are finished and reported back
     * over the channel.
     */
    private fun setupBillingClient() {
        billingClient =
            BillingClient.newBuilder(activity).setListener { billingResult, list ->
                    Log.e(logTag, "onPurchasesUpdated: ${billingResult.responseCode}")
                    // Only the first purchase of each update is examined. A null list skips
                    // everything, but first() throws NoSuchElementException on a non-null empty
                    // list.
                    val purchase = list?.first()
                    if (purchase != null) {
                        Log.e(logTag, "onPurchasesUpdated: ${purchase.skus} : ${purchase.purchaseState}")
                        // A purchase is routed by which pending SKU it matches: in-app buys
                        // started by launchBilling are consumed, and subscription buys started by
                        // subscribeProduct or changeSubscription are acknowledged.
                        if(purchase.skus.contains(purchasingSku?.sku ?: "")) {
                            // Consume a purchase after a billing flow is completed
                            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                                val consumeParams = ConsumeParams
                                    .newBuilder()
                                    .setPurchaseToken(purchase.purchaseToken)
                                    .build()

                                // Consuming lets the same in-app item be bought again. Dart is
                                // notified from the consume callback whatever its response code,
                                // so success is always reported as true.
                                billingClient.consumeAsync(consumeParams) { billingResult, purchaseToken ->
                                    Log.e(logTag, "onBillingUpdated: ${billingResult.responseCode}")
                                    Log.e(logTag, "onBillingUpdated: ${billingResult.debugMessage}")
                                    Log.e(logTag, "onBillingUpdated: $purchaseToken")
                                    val productResponse = HashMap<String, Any?>()
                                    productResponse["purchaseList"] =
                                        BillingDataMapper.purchasesToList(list)
                                    productResponse["success"] = true
                                    Log.e(logTag, "onBillingUpdated: $list")
                                    activity.runOnUiThread {
                                        channel.invokeMethod("onPurchaseUpdated", productResponse)
                                    }
                                    // purchasingSku is cleared only when the consume finishes, so
                                    // an update that arrives before then still takes this branch.
                                    purchasingSku = null
                                }

                            } else {
                                // Purchases that are not yet PURCHASED are forwarded to Dart
                                // without being consumed, and the pending in-app SKU is dropped.
                                val productResponse = HashMap<String, Any?>()
                                productResponse["purchaseList"] =
                                    BillingDataMapper.purchasesToList(list)
                                productResponse["success"] = true
                                activity.runOnUiThread {
                                    channel.invokeMethod("onPurchaseUpdated", productResponse)
                                }
                                purchasingSku = null
                            }
                        }else  if(purchase.skus.contains(selectedSku?.sku ?: "")) {
                            // Acknowledge a purchase after a billing flow is completed
                            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.purchaseToken)
                                    .build()
                                billingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                                    Log.e(logTag, "onBillingUpdated: ${billingResult.responseCode}")
                                    val productResponse = HashMap<String, Any?>()
                                    productResponse["purchaseList"] =
                                        BillingDataMapper.purchasesToList(list)
                                    productResponse["success"] = true
                                    // A non-null oldToken marks a subscription change, which is
                                    // reported as onPurchaseUpdated with the upgrade flag and old
                                    // token. A new subscription is reported as
                                    // onPurchaseCompleted.
                                    if (oldToken != null) {
                                        productResponse["upgrade"] = upgradeFlag
                                        productResponse["oldToken"] = oldToken
                                        activity.runOnUiThread {
                                            channel.invokeMethod("onPurchaseUpdated", productResponse)
                                        }
                                    } else {
                                        activity.runOnUiThread {
                                            channel.invokeMethod("onPurchaseCompleted", productResponse)
                                        }
                                    }
                                    // All subscription state is reset after reporting, so the next
                                    // update is not treated as part of this flow.
                                    selectedSku = null
                                    oldToken = null
                                    upgradeFlag = false
                                }

                            } else {

                                // Subscription purchases that are not yet PURCHASED are reported
                                // with the same event choice, but without acknowledging.
                                val productResponse = HashMap<String, Any?>()
                                productResponse["purchaseList"] =
                                    BillingDataMapper.purchasesToList(list)
                                productResponse["success"] = true
                                if (oldToken != null) {
                                    productResponse["upgrade"] = upgradeFlag
                                    productResponse["oldToken"] = oldToken
                                    activity.runOnUiThread {
                                        channel.invokeMethod("onPurchaseUpdated", productResponse)
                                    }
                                } else {
                                    activity.runOnUiThread {
                                        channel.invokeMethod("onPurchaseCompleted", productResponse)
                                    }
                                }
                                selectedSku = null
                                oldToken = null
                                upgradeFlag = false
                            }
                        }


                    }
                }
                .enablePendingPurchases()
                .build()

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Only a successful setup is logged, and nothing here waits for it before other
                // calls use the client.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready.
                    Log.e(logTag, billingResult.responseCode.toString())
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }

    // Lifecycle method called when the plugin is detached from an activity
    override fun onDetachedFromActivity() {
    }

    // Lifecycle method called when the plugin is detached from the Flutter engine
    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        // Cleanup when detached from the Flutter engine
        channel.setMethodCallHandler(null)
    }


    // Lifecycle method called when the plugin is re-attached to an activity for configuration changes
    override fun onReattachedToActivityForConfigChanges(@NonNull binding: ActivityPluginBinding) {
        // Handle re-attachment to an activity
        onAttachedToActivity(binding)
    }

    // Lifecycle method called when the plugin is detached from an activity for configuration changes
    override fun onDetachedFromActivityForConfigChanges() {
        // Handle detachment from an activity for configuration changes
        onDetachedFromActivity()
    }
}
