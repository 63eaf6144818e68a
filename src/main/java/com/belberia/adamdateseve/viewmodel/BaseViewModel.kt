/*
 * A base class for the app's view models that fills their dependencies from a Dagger
 * ViewModelInjector built with NetworkModule. Injection runs from the base init block, so it
 * happens during construction before any subclass property initializers execute.
 */
package com.belberia.adamdateseve.viewmodel

import androidx.lifecycle.ViewModel
import com.belberia.adamdateseve.injection.NetworkModule
import com.belberia.adamdateseve.injection.component.DaggerViewModelInjector
import com.belberia.adamdateseve.injection.component.ViewModelInjector

abstract class BaseViewModel: ViewModel() {

    /**
     * Each view model instance builds its own injector.
     */
    private val injector: ViewModelInjector = DaggerViewModelInjector.builder().networkModule(NetworkModule).build()

    init {
        inject()
    }

    fun inject() {
        // The first matching branch picks the component's inject method; a type that is not listed
        // here gets no injection.
        when(this) {
            is LoginViewModel -> injector.injectLogin(this)
            is RegistrationViewModel -> injector.injectRegistration(this)
            is MainViewModel -> injector.injectMain(this)
            is EmailLoginViewModel -> injector.injectEmailLogin(this)
            is SearchViewModel -> injector.injectSearch(this)
            is SettingsViewModel -> injector.injectSettings(this)
            is MessagesViewModel -> injector.injectMessages(this)
            is LikesViewModel -> injector.injectLikes(this)
            is UserViewsViewModel -> injector.injectViews(this)
            is ChatViewModel -> injector.injectChat(this)
            is UserPhotosViewModel -> injector.injectUserPhotos(this)
            is UserDetailsViewModel -> injector.injectUserDetails(this)
            is SubscriptionViewModel -> injector.injectSubscriptionStatus(this)
        }
    }
}
