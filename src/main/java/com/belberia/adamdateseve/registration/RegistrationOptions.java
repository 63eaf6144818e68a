/*
 * Serializable pair of a registration type and a token, created through the constructor or the
 * nested Builder. The Builder leaves the token null unless withToken is called.
 */
package com.belberia.adamdateseve.registration;

import java.io.Serializable;

public class RegistrationOptions implements Serializable {

    RegistrationType type;
    String token;

    public RegistrationOptions(RegistrationType type, String token) {
        this.type = type;
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public RegistrationType getType() {
        return type;
    }

    /**
     * Enum constants serialize by name, so reordering them does not break stored options.
     */
    public enum RegistrationType {
        FACEBOOK,
        GOOGLE,
        EMAIL
    }

    //Builder
    public static class Builder {
        RegistrationType type;
        String token;

        public Builder(RegistrationType type) {
            this.type = type;
        }

        public Builder withToken(String token) {
            this.token = token;
            return this;
        }

        /**
         * Each call returns a new object from the current fields, with the token still null if
         * withToken was never called.
         */
        public RegistrationOptions create() {
            return new RegistrationOptions(type, token);
        }
    }
}
