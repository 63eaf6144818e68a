/*
 * Wraps the client token string used for payment.
 */
package com.belberia.adamdateseve.model

class PaymentToken (
    var client_token: String
)
