/*
 * Provides a UserPhotosViewModel with its ApiService: injectMembers pulls an instance from the
 * stored provider, and the static injectApi places it in the api field.
 */
package com.belberia.adamdateseve.viewmodel;

import com.belberia.adamdateseve.service.ApiService;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class UserPhotosViewModel_MembersInjector implements MembersInjector<UserPhotosViewModel> {
  private final Provider<ApiService> apiProvider;

  public UserPhotosViewModel_MembersInjector(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  public static MembersInjector<UserPhotosViewModel> create(Provider<ApiService> apiProvider) {
    return new UserPhotosViewModel_MembersInjector(apiProvider);
  }

  @Override
  public void injectMembers(UserPhotosViewModel instance) {
    // A fresh get() on each call leaves the sharing of ApiService objects up to the provider.
    injectApi(instance, apiProvider.get());
  }

  public static void injectApi(UserPhotosViewModel instance, ApiService api) {
    instance.api = api;
  }
}
