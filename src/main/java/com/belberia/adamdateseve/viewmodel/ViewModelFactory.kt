/*
 * Builds the app's ViewModels with their constructor arguments, taking the DAOs from the database
 * instance for the activity's application context. create tests the requested class against each
 * known ViewModel in turn and returns a new instance from the first branch that matches. Unknown
 * classes end in an exception, so any new ViewModel needs its own branch here before a
 * ViewModelProvider can supply it.
 */
package com.belberia.adamdateseve.viewmodel

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.belberia.adamdateseve.dao.NotificationCountDao
import com.belberia.adamdateseve.dao.SubscriptionDao
import com.belberia.adamdateseve.dao.UserDao
import com.belberia.adamdateseve.db.BonanzaDatabase

/**
 * The activity is used only for its applicationContext, which is what gets passed to the database
 * lookup.
 */
class ViewModelFactory(private val activity: FragmentActivity) : ViewModelProvider.Factory {

    /**
     * Each check is true when modelClass is the listed class or one of its supertypes, so the
     * order of branches matters: a requested type that is a supertype of several listed classes
     * gets whichever branch comes first.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(LoginViewModel::class.java)) {
            // The cast cannot be checked at run time because T is erased; the isAssignableFrom
            // test just above is what makes the returned object fit the requested type.
            @Suppress("UNCHECKED_CAST")
            return LoginViewModel(
                BonanzaDatabase.getInstance(activity.applicationContext)?.userDao()
            ) as T
        }

        if (modelClass.isAssignableFrom(RegistrationViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return RegistrationViewModel(
                BonanzaDatabase.getInstance(activity.applicationContext)?.userDao()
            ) as T
        }

        // getInstance is called once per DAO; because of the safe calls, a null database passes
        // null for every DAO instead of failing here.
        if (modelClass.isAssignableFrom(MainViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return MainViewModel(
                BonanzaDatabase.getInstance(activity.applicationContext)?.userDao(),
                BonanzaDatabase.getInstance(activity.applicationContext)?.notificationCountDao(),
                BonanzaDatabase.getInstance(activity.applicationContext)?.subscriptionDao()
            ) as T
        }

        if (modelClass.isAssignableFrom(EmailLoginViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return EmailLoginViewModel(BonanzaDatabase.getInstance(activity.applicationContext)?.userDao()) as T
        }

        if (modelClass.isAssignableFrom(SearchViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return SearchViewModel(BonanzaDatabase.getInstance(activity.applicationContext)?.userDao()) as T
        }

        // Gets the same three DAOs as MainViewModel, in the same order: user, notification count,
        // then subscription.
        if (modelClass.isAssignableFrom(SettingsViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return SettingsViewModel(
                BonanzaDatabase.getInstance(activity.applicationContext)?.userDao(),
                BonanzaDatabase.getInstance(activity.applicationContext)?.notificationCountDao(),
                BonanzaDatabase.getInstance(activity.applicationContext)?.subscriptionDao()
            ) as T
        }

        if (modelClass.isAssignableFrom(MessagesViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return MessagesViewModel(BonanzaDatabase.getInstance(activity.applicationContext)?.userDao()) as T
        }

        if (modelClass.isAssignableFrom(LikesViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return LikesViewModel(BonanzaDatabase.getInstance(activity.applicationContext)?.userDao()) as T
        }

        if (modelClass.isAssignableFrom(UserViewsViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return UserViewsViewModel(BonanzaDatabase.getInstance(activity.applicationContext)?.userDao()) as T
        }

        if (modelClass.isAssignableFrom(ChatViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return ChatViewModel(BonanzaDatabase.getInstance(activity.applicationContext)?.userDao()) as T
        }

        if (modelClass.isAssignableFrom(UserPhotosViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return UserPhotosViewModel(BonanzaDatabase.getInstance(activity.applicationContext)?.userDao()) as T
        }

        if (modelClass.isAssignableFrom(UserDetailsViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return UserDetailsViewModel(BonanzaDatabase.getInstance(activity.applicationContext)?.userDao()) as T
        }

        // The only branch that passes the subscription DAO alone, without the user DAO.
        if (modelClass.isAssignableFrom(SubscriptionViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return SubscriptionViewModel(BonanzaDatabase.getInstance(activity.applicationContext)?.subscriptionDao()) as T
        }

        // Reached only when no branch above matched the requested class.
        throw IllegalArgumentException("unknown ViewModel class")
    }
}
