package com.belberia.adamdateseve.registration.model;

import android.location.Location;

/**
 *
 * Model For Location Step of the Registration Page
 */

public class RegistrationLocation implements BaseRegistration {

    private Location location;

    /**
     * The location is stored as given and may be null.
     */
    public RegistrationLocation(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
