/*
 * Supplies a SearchViewModel with its ApiService: injectMembers requests an instance from the
 * provider and injectApi stores it in the view model's api field.
 */
package com.belberia.adamdateseve.viewmodel;

import com.belberia.adamdateseve.service.ApiService;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SearchViewModel_MembersInjector implements MembersInjector<SearchViewModel> {
  private final Provider<ApiService> apiProvider;

  public SearchViewModel_MembersInjector(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  public static MembersInjector<SearchViewModel> create(Provider<ApiService> apiProvider) {
    return new SearchViewModel_MembersInjector(apiProvider);
  }

  @Override
  public void injectMembers(SearchViewModel instance) {
    // The provider is consulted on every call rather than once at construction.
    injectApi(instance, apiProvider.get());
  }

  public static void injectApi(SearchViewModel instance, ApiService api) {
    instance.api = api;
  }
}
