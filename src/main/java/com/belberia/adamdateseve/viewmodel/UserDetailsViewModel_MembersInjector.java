/*
 * Fills the api field of a UserDetailsViewModel: injectMembers requests an ApiService from the
 * held provider and then calls injectApi to write it into the instance.
 */
package com.belberia.adamdateseve.viewmodel;

import com.belberia.adamdateseve.service.ApiService;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class UserDetailsViewModel_MembersInjector implements MembersInjector<UserDetailsViewModel> {
  private final Provider<ApiService> apiProvider;

  public UserDetailsViewModel_MembersInjector(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  public static MembersInjector<UserDetailsViewModel> create(Provider<ApiService> apiProvider) {
    return new UserDetailsViewModel_MembersInjector(apiProvider);
  }

  @Override
  public void injectMembers(UserDetailsViewModel instance) {
    injectApi(instance, apiProvider.get());
  }

  public static void injectApi(UserDetailsViewModel instance, ApiService api) {
    // The field is assigned directly, so it must be reachable from this package and not be final.
    instance.api = api;
  }
}
