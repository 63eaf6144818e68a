/*
 * Subscription plan with its id, name, subscription id, price and currency.
 */
package com.belberia.adamdateseve.model

class SubscriptionPackage (
    val id: Int,
    val name: String,
    val subscription_id: String,
    val price: Float,
    val currency: String
)
