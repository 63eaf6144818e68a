package com.belberia.adamdateseve.injection

import com.google.gson.GsonBuilder
import com.belberia.adamdateseve.service.ApiService
import dagger.Module
import dagger.Provides
import dagger.Reusable
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Module which provides all required dependencies about network: OkHttpClient -> Retrofit ->
 * ApiService. The providers are static (@JvmStatic) because the generated factories call them on
 * the class, never on an instance; the module has no state.
 */
@Module
object NetworkModule {

    /**
     * Base URL of the REST backend; every ApiService path is relative to it, so it ends with '/'.
     */
    const val API_URL = "http://127.0.0.1:8080/"

    /**
     * Socket.IO server for the live counts (new_message, new_view).
     */
    const val SOCKET_URL = "http://127.0.0.1:3000"

    /**
     * Format of every date the backend sends (created_at, birthday of a match, subscription_ends).
     */
    private const val DATE_FORMAT = "yyyy-MM-dd HH:mm:ss"

    @Provides
    @Reusable
    @JvmStatic
    internal fun providesOkHttpClient(): OkHttpClient {
        return OkHttpClient.Builder().build()
    }

    @Provides
    @Reusable
    @JvmStatic
    internal fun providesRetrofit(okHttpClient: OkHttpClient): Retrofit {
        val gson = GsonBuilder()
            .setDateFormat(DATE_FORMAT)
            .create()

        return Retrofit.Builder()
            .baseUrl(API_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
    }

    @Provides
    @Reusable
    @JvmStatic
    internal fun provideApi(retrofit: Retrofit): ApiService {
        return retrofit.create(ApiService::class.java)
    }
}
