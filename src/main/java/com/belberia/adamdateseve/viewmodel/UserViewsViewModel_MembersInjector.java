/*
 * Hands a UserViewsViewModel its ApiService: injectMembers obtains an instance from the provider
 * passed in at construction, and injectApi sets it on the api field.
 */
package com.belberia.adamdateseve.viewmodel;

import com.belberia.adamdateseve.service.ApiService;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class UserViewsViewModel_MembersInjector implements MembersInjector<UserViewsViewModel> {
  private final Provider<ApiService> apiProvider;

  public UserViewsViewModel_MembersInjector(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  public static MembersInjector<UserViewsViewModel> create(Provider<ApiService> apiProvider) {
    return new UserViewsViewModel_MembersInjector(apiProvider);
  }

  @Override
  public void injectMembers(UserViewsViewModel instance) {
    injectApi(instance, apiProvider.get());
  }

  public static void injectApi(UserViewsViewModel instance, ApiService api) {
    // This overwrites any previous value, and a null service passes through unchanged.
    instance.api = api;
  }
}
