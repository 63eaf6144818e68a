/*
 * Lets an implementer hand back its current registration data as a BaseRegistration.
 */
package com.belberia.adamdateseve.registration;

import com.belberia.adamdateseve.registration.model.BaseRegistration;

public interface RegistrationDataListener {

    BaseRegistration getRegistrationData();
}
