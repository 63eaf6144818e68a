/*
 * Dagger component, scoped @Singleton, whose object graph comes from NetworkModule and fills the
 * @Inject members of the view models. A caller creates it through the Builder, handing it a
 * NetworkModule instance, then passes each new view model to the inject method taking its type.
 * Singleton-scoped bindings are shared only among objects injected by the same component instance,
 * so a second built component gets its own copies. Each method takes exactly one concrete view
 * model class.
 */
package com.belberia.adamdateseve.injection.component

import com.belberia.adamdateseve.injection.NetworkModule
import com.belberia.adamdateseve.viewmodel.ChatViewModel
import com.belberia.adamdateseve.viewmodel.EmailLoginViewModel
import com.belberia.adamdateseve.viewmodel.LikesViewModel
import com.belberia.adamdateseve.viewmodel.LoginViewModel
import com.belberia.adamdateseve.viewmodel.MainViewModel
import com.belberia.adamdateseve.viewmodel.MessagesViewModel
import com.belberia.adamdateseve.viewmodel.RegistrationViewModel
import com.belberia.adamdateseve.viewmodel.SearchViewModel
import com.belberia.adamdateseve.viewmodel.SettingsViewModel
import com.belberia.adamdateseve.viewmodel.SubscriptionViewModel
import com.belberia.adamdateseve.viewmodel.UserDetailsViewModel
import com.belberia.adamdateseve.viewmodel.UserPhotosViewModel
import com.belberia.adamdateseve.viewmodel.UserViewsViewModel

import dagger.Component

import javax.inject.Singleton

/**
 * Component providing inject() methods for view models.
 */
@Singleton
@Component(modules = [(NetworkModule::class)])
interface ViewModelInjector {

    fun injectLogin(loginViewModel: LoginViewModel)

    fun injectEmailLogin(emailLoginViewModel: EmailLoginViewModel)

    fun injectMain(mainViewModel: MainViewModel)

    /**
     * Named after subscription status, yet works like every other method here: it fills the
     * members of the SubscriptionViewModel passed in.
     */
    fun injectSubscriptionStatus(viewModel: SubscriptionViewModel)

    fun injectRegistration(registrationViewModel: RegistrationViewModel)

    fun injectSearch(searchViewModel: SearchViewModel)

    fun injectMessages(messagesViewModel: MessagesViewModel)

    fun injectLikes(likesViewModel: LikesViewModel)

    fun injectUserDetails(userDetailsViewModel: UserDetailsViewModel)

    fun injectUserPhotos(userPhotosViewModel: UserPhotosViewModel)

    fun injectViews(userViewsViewModel: UserViewsViewModel)

    fun injectChat(chatViewModel: ChatViewModel)

    fun injectSettings(settingsViewModel: SettingsViewModel)

    /**
     * Builder to build component
     */
    @Component.Builder
    interface Builder {

        // Generated code returns the finished component built from the modules given to this
        // builder.
        fun build(): ViewModelInjector

        // Supplies the module instance whose provider methods feed the injections; returns the
        // builder so calls can chain into build().
        fun networkModule(networkModule: NetworkModule): Builder

    }

}
