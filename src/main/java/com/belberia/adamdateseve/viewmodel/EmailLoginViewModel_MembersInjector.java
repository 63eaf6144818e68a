/*
 * Fills the api field of an EmailLoginViewModel: injectMembers takes an ApiService from the
 * provider passed in at construction and hands it to the static injectApi.
 */
package com.belberia.adamdateseve.viewmodel;

import com.belberia.adamdateseve.service.ApiService;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class EmailLoginViewModel_MembersInjector implements MembersInjector<EmailLoginViewModel> {
  private final Provider<ApiService> apiProvider;

  public EmailLoginViewModel_MembersInjector(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  public static MembersInjector<EmailLoginViewModel> create(Provider<ApiService> apiProvider) {
    return new EmailLoginViewModel_MembersInjector(apiProvider);
  }

  @Override
  public void injectMembers(EmailLoginViewModel instance) {
    injectApi(instance, apiProvider.get());
  }

  public static void injectApi(EmailLoginViewModel instance, ApiService api) {
    // This is a plain field write, so api must be non-private and non-final for this package to
    // assign it.
    instance.api = api;
  }
}
