package com.belberia.adamdateseve.billing.model

/**
 * A subscription the user holds in Google Play, as known on the device: only its SKU id (e.g.
 * "1_month"). The server's view of the subscription is model.SubscriptionStatus.
 */
data class SubscriptionStatus(
    var sku: String? = null
)
