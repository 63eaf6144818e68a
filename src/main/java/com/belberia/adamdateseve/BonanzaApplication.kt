/*
 * Sets up process-wide libraries once, when the application process starts. These are the Facebook
 * and Firebase SDKs, multidex, the EmojiOne emoji set, and the Remember key-value store under a
 * fixed name. It then applies a TLS configuration to the default Ion HTTP client and exposes the
 * billing lifecycle object to the rest of the app.
 */
package com.belberia.adamdateseve

import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.facebook.FacebookSdk
import com.google.firebase.FirebaseApp
import com.koushikdutta.ion.Ion
import com.belberia.adamdateseve.billing.BillingClientLifecycle
import com.belberia.adamdateseve.commons.SslUtils
import com.tumblr.remember.Remember
import com.vanniktech.emoji.EmojiManager
import com.vanniktech.emoji.one.EmojiOneProvider
import java.security.GeneralSecurityException
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

class BonanzaApplication : MultiDexApplication() {
    override fun onCreate() {
        super.onCreate()
        FacebookSdk.sdkInitialize(this)
        FirebaseApp.initializeApp(this)
        MultiDex.install(this)
        EmojiManager.install(EmojiOneProvider())
        Remember.init(applicationContext, "com.belberia.bonanza")
        initIonSSL()
    }

    /**
     * Builds a TLS SSLContext around the trust manager returned by SslUtils, then installs both on
     * the SSL socket middleware of the default Ion client, so later Ion requests made through that
     * client use them.
     */
    private fun initIonSSL() {

        var trustManager: X509TrustManager? = null
        var sslContext: SSLContext? = null

        try {

            trustManager = SslUtils.getX509TrustManager()
            sslContext = SSLContext.getInstance("TLS")

            sslContext.init(null, arrayOf<TrustManager>(trustManager), null)


        } catch (e: GeneralSecurityException) {
            // If either step throws, the stack trace is printed and the middleware is still
            // configured below with whatever values the variables hold at that point.
            e.printStackTrace()
        }

        val ion = Ion.getDefault(this)
        val sslMiddleWare = ion.httpClient.sslSocketMiddleware

        sslMiddleWare.setTrustManagers(arrayOf(trustManager))
        sslMiddleWare.setSSLContext(sslContext)
    }

    /**
     * No value is stored here: getInstance is called on every read, with this application as its
     * context.
     */
    val billingClientLifecycle: BillingClientLifecycle
        get() = BillingClientLifecycle.getInstance(this)
}
