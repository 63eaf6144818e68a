package com.belberia.adamdateseve.commons

import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object SslUtils {

    /**
     * The platform's default X509 trust manager: a TrustManagerFactory of the default algorithm
     * initialised with a null KeyStore, i.e. the system's trusted certificates.
     *
     * @throws IllegalStateException if the platform offers no X509TrustManager
     */
    @JvmStatic
    @Throws(NoSuchAlgorithmException::class, KeyStoreException::class)
    fun getX509TrustManager(): X509TrustManager {
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trustManagerFactory.init(null as KeyStore?)

        return trustManagerFactory.trustManagers.filterIsInstance<X509TrustManager>().firstOrNull()
            ?: throw IllegalStateException("Unexpected default trust managers: " +
                    trustManagerFactory.trustManagers.contentToString())
    }
}
