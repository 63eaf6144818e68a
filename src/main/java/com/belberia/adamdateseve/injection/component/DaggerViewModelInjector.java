/*
 * Supplies every view model in the app with an ApiService built from a three-step chain.
 * initialize wraps each network factory in a SingleCheck provider so that each stage is memoized:
 * the OkHttpClient feeds Retrofit, which feeds ApiService. Each public inject method forwards to a
 * private helper that hands the view model the provider's ApiService through that model's members
 * injector. The component is built through builder() or create(). The builder ignores any
 * NetworkModule it is given.
 */
package com.belberia.adamdateseve.injection.component;

import com.belberia.adamdateseve.injection.NetworkModule;
import com.belberia.adamdateseve.injection.NetworkModule_ProvideApi$app_releaseFactory;
import com.belberia.adamdateseve.injection.NetworkModule_ProvidesOkHttpClient$app_releaseFactory;
import com.belberia.adamdateseve.injection.NetworkModule_ProvidesRetrofit$app_releaseFactory;
import com.belberia.adamdateseve.service.ApiService;
import com.belberia.adamdateseve.viewmodel.ChatViewModel;
import com.belberia.adamdateseve.viewmodel.ChatViewModel_MembersInjector;
import com.belberia.adamdateseve.viewmodel.EmailLoginViewModel;
import com.belberia.adamdateseve.viewmodel.EmailLoginViewModel_MembersInjector;
import com.belberia.adamdateseve.viewmodel.LikesViewModel;
import com.belberia.adamdateseve.viewmodel.LikesViewModel_MembersInjector;
import com.belberia.adamdateseve.viewmodel.LoginViewModel;
import com.belberia.adamdateseve.viewmodel.LoginViewModel_MembersInjector;
import com.belberia.adamdateseve.viewmodel.MainViewModel;
import com.belberia.adamdateseve.viewmodel.MainViewModel_MembersInjector;
import com.belberia.adamdateseve.viewmodel.MessagesViewModel;
import com.belberia.adamdateseve.viewmodel.MessagesViewModel_MembersInjector;
import com.belberia.adamdateseve.viewmodel.RegistrationViewModel;
import com.belberia.adamdateseve.viewmodel.RegistrationViewModel_MembersInjector;
import com.belberia.adamdateseve.viewmodel.SearchViewModel;
import com.belberia.adamdateseve.viewmodel.SearchViewModel_MembersInjector;
import com.belberia.adamdateseve.viewmodel.SettingsViewModel;
import com.belberia.adamdateseve.viewmodel.SettingsViewModel_MembersInjector;
import com.belberia.adamdateseve.viewmodel.SubscriptionViewModel;
import com.belberia.adamdateseve.viewmodel.SubscriptionViewModel_MembersInjector;
import com.belberia.adamdateseve.viewmodel.UserDetailsViewModel;
import com.belberia.adamdateseve.viewmodel.UserDetailsViewModel_MembersInjector;
import com.belberia.adamdateseve.viewmodel.UserPhotosViewModel;
import com.belberia.adamdateseve.viewmodel.UserPhotosViewModel_MembersInjector;
import com.belberia.adamdateseve.viewmodel.UserViewsViewModel;
import com.belberia.adamdateseve.viewmodel.UserViewsViewModel_MembersInjector;

import dagger.internal.SingleCheck;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * Holds per-component providers, so view models injected by the same instance share one
 * ApiService.
 */
public final class DaggerViewModelInjector implements ViewModelInjector {

    /**
     * Read by every inject helper; nothing behind it is built until the first get() call.
     */
    private Provider<ApiService> provideApi$app_releaseProvider;
    /**
     * Kept as fields but read only inside initialize, where each is passed on to the next factory.
     */
    private Provider<OkHttpClient> providesOkHttpClient$app_releaseProvider;
    private Provider<Retrofit> providesRetrofit$app_releaseProvider;

    /**
     * Private, so instances come only through Builder.build; the builder argument carries no data
     * and is only forwarded.
     */
    private DaggerViewModelInjector(DaggerViewModelInjector.Builder builder) {
        initialize(builder);
    }

    /**
     * The returned builder may receive networkModule calls before build, though they change
     * nothing.
     */
    public static ViewModelInjector.Builder builder() {
        return new DaggerViewModelInjector.Builder();
    }

    /**
     * Same as builder().build(); no module is needed because the builder stores none.
     */
    public static ViewModelInjector create() {
        return new DaggerViewModelInjector.Builder().build();
    }

    // OkHttpClient -> Retrofit -> ApiService, each created once
    private void initialize(DaggerViewModelInjector.Builder builder) {
        // Order matters: each provider must be assigned before the next factory wraps it. Moving a
        // later line up would hand that factory a null provider.
        providesOkHttpClient$app_releaseProvider = SingleCheck.provider(NetworkModule_ProvidesOkHttpClient$app_releaseFactory.create());
        providesRetrofit$app_releaseProvider = SingleCheck.provider(NetworkModule_ProvidesRetrofit$app_releaseFactory.create(providesOkHttpClient$app_releaseProvider));
        provideApi$app_releaseProvider = SingleCheck.provider(NetworkModule_ProvideApi$app_releaseFactory.create(providesRetrofit$app_releaseProvider));
    }

    /**
     * Each public inject method returns void and drops the instance its private helper returns.
     */
    @Override
    public void injectLogin(LoginViewModel loginViewModel) {
        injectLoginViewModel(loginViewModel);
    }

    @Override
    public void injectRegistration(RegistrationViewModel registrationViewModel) {
        injectRegistrationViewModel(registrationViewModel);
    }

    @Override
    public void injectMain(MainViewModel mainViewModel) {
        injectMainViewModel(mainViewModel);
    }

    @Override
    public void injectEmailLogin(EmailLoginViewModel emailLoginViewModel) {
        injectEmailLoginViewModel(emailLoginViewModel);
    }

    @Override
    public void injectSearch(SearchViewModel searchViewModel) {
        injectSearchViewModel(searchViewModel);
    }

    @Override
    public void injectSettings(SettingsViewModel settingsViewModel) {
        injectSettingsViewModel(settingsViewModel);
    }

    @Override
    public void injectMessages(MessagesViewModel messagesViewModel) {
        injectMessagesViewModel(messagesViewModel);
    }

    @Override
    public void injectLikes(LikesViewModel likesViewModel) {
        injectLikesViewModel(likesViewModel);
    }

    /**
     * The interface method name and the view model type differ here: injectViews targets
     * UserViewsViewModel.
     */
    @Override
    public void injectViews(UserViewsViewModel viewsViewModel) {
        injectUserViewsViewModel(viewsViewModel);
    }

    @Override
    public void injectChat(ChatViewModel chatViewModel) {
        injectChatViewModel(chatViewModel);
    }

    @Override
    public void injectUserPhotos(UserPhotosViewModel userPhotosViewModel) {
        injectUserPhotosViewModel(userPhotosViewModel);
    }

    @Override
    public void injectUserDetails(UserDetailsViewModel userDetailsViewModel) {
        injectUserDetailsViewModel(userDetailsViewModel);
    }

    /**
     * injectSubscriptionStatus targets SubscriptionViewModel, so the interface name does not match
     * the type name.
     */
    @Override
    public void injectSubscriptionStatus(SubscriptionViewModel subscriptionViewModel) {
        injectSubscriptionViewModel(subscriptionViewModel);
    }

    /**
     * The first get() across all helpers builds the OkHttpClient, then Retrofit, then ApiService.
     * Later calls return the cached ApiService, so every view model receives the same object.
     */
    private LoginViewModel injectLoginViewModel(LoginViewModel instance) {
        // Only the api member is set; the view model must already exist, since this code never
        // constructs one.
        LoginViewModel_MembersInjector.injectApi(instance, provideApi$app_releaseProvider.get());
        return instance;
    }

    private RegistrationViewModel injectRegistrationViewModel(RegistrationViewModel instance) {
        RegistrationViewModel_MembersInjector.injectApi(instance, provideApi$app_releaseProvider.get());
        return instance;
    }

    private MainViewModel injectMainViewModel(MainViewModel instance) {
        MainViewModel_MembersInjector.injectApi(instance, provideApi$app_releaseProvider.get());
        return instance;
    }

    private EmailLoginViewModel injectEmailLoginViewModel(EmailLoginViewModel instance) {
        EmailLoginViewModel_MembersInjector.injectApi(instance, provideApi$app_releaseProvider.get());
        return instance;
    }

    private SearchViewModel injectSearchViewModel(SearchViewModel instance) {
        SearchViewModel_MembersInjector.injectApi(instance, provideApi$app_releaseProvider.get());
        return instance;
    }

    private SettingsViewModel injectSettingsViewModel(SettingsViewModel instance) {
        SettingsViewModel_MembersInjector.injectApi(instance, provideApi$app_releaseProvider.get());
        return instance;
    }

    private MessagesViewModel injectMessagesViewModel(MessagesViewModel instance) {
        MessagesViewModel_MembersInjector.injectApi(instance, provideApi$app_releaseProvider.get());
        return instance;
    }

    private LikesViewModel injectLikesViewModel(LikesViewModel instance) {
        LikesViewModel_MembersInjector.injectApi(instance, provideApi$app_releaseProvider.get());
        return instance;
    }

    private UserViewsViewModel injectUserViewsViewModel(UserViewsViewModel instance) {
        UserViewsViewModel_MembersInjector.injectApi(instance, provideApi$app_releaseProvider.get());
        return instance;
    }

    private ChatViewModel injectChatViewModel(ChatViewModel instance) {
        ChatViewModel_MembersInjector.injectApi(instance, provideApi$app_releaseProvider.get());
        return instance;
    }

    private UserPhotosViewModel injectUserPhotosViewModel(UserPhotosViewModel instance) {
        UserPhotosViewModel_MembersInjector.injectApi(instance, provideApi$app_releaseProvider.get());
        return instance;
    }

    private UserDetailsViewModel injectUserDetailsViewModel(UserDetailsViewModel instance) {
        UserDetailsViewModel_MembersInjector.injectApi(instance, provideApi$app_releaseProvider.get());
        return instance;
    }

    private SubscriptionViewModel injectSubscriptionViewModel(SubscriptionViewModel instance) {
        SubscriptionViewModel_MembersInjector.injectApi(instance, provideApi$app_releaseProvider.get());
        return instance;
    }

    /**
     * Has no fields, so build always yields a component with the same configuration whatever was
     * called before it.
     */
    private static final class Builder implements ViewModelInjector.Builder {

        @Override
        public ViewModelInjector build() {
            // Each call creates a fresh component with its own providers. Two built components
            // therefore hold separate OkHttpClient, Retrofit and ApiService instances.
            return new DaggerViewModelInjector(this);
        }

        // The module has no state, so the instance is not kept
        @Override
        public DaggerViewModelInjector.Builder networkModule(NetworkModule networkModule) {
            // Returns this so calls can be chained, and repeated calls have no effect.
            return this;
        }
    }
}
