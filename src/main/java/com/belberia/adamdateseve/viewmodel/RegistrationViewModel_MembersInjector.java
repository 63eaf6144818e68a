/*
 * Fills in the api field of a RegistrationViewModel: injectMembers obtains an ApiService from the
 * held provider and passes it, with the instance, to injectApi.
 */
package com.belberia.adamdateseve.viewmodel;

import com.belberia.adamdateseve.service.ApiService;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class RegistrationViewModel_MembersInjector implements MembersInjector<RegistrationViewModel> {
  private final Provider<ApiService> apiProvider;

  public RegistrationViewModel_MembersInjector(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  public static MembersInjector<RegistrationViewModel> create(Provider<ApiService> apiProvider) {
    // This factory does the same as the constructor and keeps the provider for later injectMembers
    // calls.
    return new RegistrationViewModel_MembersInjector(apiProvider);
  }

  @Override
  public void injectMembers(RegistrationViewModel instance) {
    injectApi(instance, apiProvider.get());
  }

  public static void injectApi(RegistrationViewModel instance, ApiService api) {
    instance.api = api;
  }
}
