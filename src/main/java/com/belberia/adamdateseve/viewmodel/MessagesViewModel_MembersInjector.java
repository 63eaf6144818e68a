/*
 * Gives a MessagesViewModel its ApiService: the provider kept from construction is queried in
 * injectMembers, and injectApi assigns the result to the api field.
 */
package com.belberia.adamdateseve.viewmodel;

import com.belberia.adamdateseve.service.ApiService;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MessagesViewModel_MembersInjector implements MembersInjector<MessagesViewModel> {
  private final Provider<ApiService> apiProvider;

  public MessagesViewModel_MembersInjector(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  public static MembersInjector<MessagesViewModel> create(Provider<ApiService> apiProvider) {
    return new MessagesViewModel_MembersInjector(apiProvider);
  }

  @Override
  public void injectMembers(MessagesViewModel instance) {
    injectApi(instance, apiProvider.get());
  }

  public static void injectApi(MessagesViewModel instance, ApiService api) {
    // The static form lets a caller inject a ready ApiService without needing a provider.
    instance.api = api;
  }
}
