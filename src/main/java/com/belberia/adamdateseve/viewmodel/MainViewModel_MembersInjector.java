/*
 * Hands a MainViewModel its ApiService: injectMembers pulls an instance from the stored provider
 * and injectApi writes it into the view model's api field.
 */
package com.belberia.adamdateseve.viewmodel;

import com.belberia.adamdateseve.service.ApiService;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainViewModel_MembersInjector implements MembersInjector<MainViewModel> {
  private final Provider<ApiService> apiProvider;

  public MainViewModel_MembersInjector(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  public static MembersInjector<MainViewModel> create(Provider<ApiService> apiProvider) {
    return new MainViewModel_MembersInjector(apiProvider);
  }

  @Override
  public void injectMembers(MainViewModel instance) {
    // Each call to injectMembers calls get() afresh, so how long the service lives is decided by
    // the provider.
    injectApi(instance, apiProvider.get());
  }

  public static void injectApi(MainViewModel instance, ApiService api) {
    instance.api = api;
  }
}
