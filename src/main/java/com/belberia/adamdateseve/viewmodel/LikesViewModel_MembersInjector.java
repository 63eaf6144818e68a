/*
 * Supplies a LikesViewModel with its ApiService by taking one from the held provider in
 * injectMembers and writing it through injectApi into the api field.
 */
package com.belberia.adamdateseve.viewmodel;

import com.belberia.adamdateseve.service.ApiService;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LikesViewModel_MembersInjector implements MembersInjector<LikesViewModel> {
  private final Provider<ApiService> apiProvider;

  public LikesViewModel_MembersInjector(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  public static MembersInjector<LikesViewModel> create(Provider<ApiService> apiProvider) {
    return new LikesViewModel_MembersInjector(apiProvider);
  }

  @Override
  public void injectMembers(LikesViewModel instance) {
    // The provider is asked again on each call, so repeated injection may yield different
    // ApiService objects.
    injectApi(instance, apiProvider.get());
  }

  public static void injectApi(LikesViewModel instance, ApiService api) {
    instance.api = api;
  }
}
