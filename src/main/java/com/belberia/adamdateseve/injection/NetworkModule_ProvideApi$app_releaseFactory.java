/*
 * Supplies ApiService for injection: get takes a Retrofit from retrofitProvider and passes it to
 * NetworkModule's provider method, which builds the service from it.
 */
package com.belberia.adamdateseve.injection;

import com.belberia.adamdateseve.service.ApiService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class NetworkModule_ProvideApi$app_releaseFactory implements Factory<ApiService> {
  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvideApi$app_releaseFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public ApiService get() {
    // A Retrofit is asked for on each call, so reuse depends on the provider's scope.
    return provideApi$app_release(retrofitProvider.get());
  }

  public static NetworkModule_ProvideApi$app_releaseFactory create(Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideApi$app_releaseFactory(retrofitProvider);
  }

  public static ApiService provideApi$app_release(Retrofit retrofit) {
    // A null from NetworkModule throws NullPointerException with this message instead of being
    // injected.
    return Preconditions.checkNotNull(NetworkModule.provideApi$app_release(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
