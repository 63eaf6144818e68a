/*
 * Gives a SubscriptionViewModel its ApiService: injectMembers takes an instance from the provider
 * kept since construction and passes it to injectApi for assignment.
 */
package com.belberia.adamdateseve.viewmodel;

import com.belberia.adamdateseve.service.ApiService;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SubscriptionViewModel_MembersInjector implements MembersInjector<SubscriptionViewModel> {
  private final Provider<ApiService> apiProvider;

  public SubscriptionViewModel_MembersInjector(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  public static MembersInjector<SubscriptionViewModel> create(Provider<ApiService> apiProvider) {
    return new SubscriptionViewModel_MembersInjector(apiProvider);
  }

  @Override
  public void injectMembers(SubscriptionViewModel instance) {
    // get() is called each time, so injecting twice may supply different service objects,
    // depending on the provider.
    injectApi(instance, apiProvider.get());
  }

  public static void injectApi(SubscriptionViewModel instance, ApiService api) {
    instance.api = api;
  }
}
