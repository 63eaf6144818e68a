/*
 * Gives a ChatViewModel its ApiService: injectMembers asks the held provider for an instance and
 * passes it to injectApi, which stores it in the view model's api field.
 */
package com.belberia.adamdateseve.viewmodel;

import com.belberia.adamdateseve.service.ApiService;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ChatViewModel_MembersInjector implements MembersInjector<ChatViewModel> {
  private final Provider<ApiService> apiProvider;

  public ChatViewModel_MembersInjector(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  public static MembersInjector<ChatViewModel> create(Provider<ApiService> apiProvider) {
    return new ChatViewModel_MembersInjector(apiProvider);
  }

  @Override
  public void injectMembers(ChatViewModel instance) {
    // get() runs on every call, so whether view models share one ApiService depends on the
    // provider.
    injectApi(instance, apiProvider.get());
  }

  public static void injectApi(ChatViewModel instance, ApiService api) {
    instance.api = api;
  }
}
