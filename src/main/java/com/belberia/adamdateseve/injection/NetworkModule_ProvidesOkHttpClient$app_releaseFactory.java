package com.belberia.adamdateseve.injection;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

public final class NetworkModule_ProvidesOkHttpClient$app_releaseFactory implements Factory<OkHttpClient> {
  @Override
  public OkHttpClient get() {
    // A new client on every call; caching is left to the provider that wraps this factory.
    return providesOkHttpClient$app_release();
  }

  /**
   * The factory has no dependencies, so one shared instance serves every component.
   */
  public static NetworkModule_ProvidesOkHttpClient$app_releaseFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static OkHttpClient providesOkHttpClient$app_release() {
    // NetworkModule is a Kotlin object; the @JvmStatic provider is called on the class.
    return Preconditions.checkNotNull(NetworkModule.providesOkHttpClient$app_release(), "Cannot return null from a non-@Nullable @Provides method");
  }

  private static final class InstanceHolder {
    private static final NetworkModule_ProvidesOkHttpClient$app_releaseFactory INSTANCE = new NetworkModule_ProvidesOkHttpClient$app_releaseFactory();
  }
}
