/*
 * Sets the api field of a LoginViewModel: injectMembers fetches an ApiService from the provider
 * given to the constructor or to create, then calls injectApi to assign it.
 */
package com.belberia.adamdateseve.viewmodel;

import com.belberia.adamdateseve.service.ApiService;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LoginViewModel_MembersInjector implements MembersInjector<LoginViewModel> {
  private final Provider<ApiService> apiProvider;

  public LoginViewModel_MembersInjector(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  public static MembersInjector<LoginViewModel> create(Provider<ApiService> apiProvider) {
    return new LoginViewModel_MembersInjector(apiProvider);
  }

  @Override
  public void injectMembers(LoginViewModel instance) {
    injectApi(instance, apiProvider.get());
  }

  public static void injectApi(LoginViewModel instance, ApiService api) {
    // This overwrites any earlier value, and a null service is stored as is.
    instance.api = api;
  }
}
