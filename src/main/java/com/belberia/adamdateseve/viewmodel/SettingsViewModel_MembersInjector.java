/*
 * Sets up a SettingsViewModel's api field: injectMembers draws an ApiService from the stored
 * provider and delegates the assignment to the static injectApi.
 */
package com.belberia.adamdateseve.viewmodel;

import com.belberia.adamdateseve.service.ApiService;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SettingsViewModel_MembersInjector implements MembersInjector<SettingsViewModel> {
  private final Provider<ApiService> apiProvider;

  public SettingsViewModel_MembersInjector(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  public static MembersInjector<SettingsViewModel> create(Provider<ApiService> apiProvider) {
    return new SettingsViewModel_MembersInjector(apiProvider);
  }

  @Override
  public void injectMembers(SettingsViewModel instance) {
    injectApi(instance, apiProvider.get());
  }

  public static void injectApi(SettingsViewModel instance, ApiService api) {
    // This replaces whatever the field held before, and a null argument is stored unchanged.
    instance.api = api;
  }
}
