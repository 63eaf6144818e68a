/*
 * Supplies Retrofit for injection: get takes an OkHttpClient from okHttpClientProvider and passes
 * it to NetworkModule's provider method, which builds the Retrofit, so the client is its only
 * input.
 */
package com.belberia.adamdateseve.injection;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class NetworkModule_ProvidesRetrofit$app_releaseFactory implements Factory<Retrofit> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  public NetworkModule_ProvidesRetrofit$app_releaseFactory(Provider<OkHttpClient> okHttpClientProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public Retrofit get() {
    // The client comes from the provider on each call, so sharing depends on that provider's
    // scope.
    return providesRetrofit$app_release(okHttpClientProvider.get());
  }

  public static NetworkModule_ProvidesRetrofit$app_releaseFactory create(Provider<OkHttpClient> okHttpClientProvider) {
    return new NetworkModule_ProvidesRetrofit$app_releaseFactory(okHttpClientProvider);
  }

  /**
   * Static, so callers holding a client can build a Retrofit without a factory; a null result
   * throws NullPointerException with this message rather than reaching the caller.
   */
  public static Retrofit providesRetrofit$app_release(OkHttpClient okHttpClient) {
    return Preconditions.checkNotNull(NetworkModule.providesRetrofit$app_release(okHttpClient), "Cannot return null from a non-@Nullable @Provides method");
  }
}
