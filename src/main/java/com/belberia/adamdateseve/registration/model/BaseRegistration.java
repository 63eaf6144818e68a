package com.belberia.adamdateseve.registration.model;

/**
 * Base Interface for Step by Step Registration Data Models
 */

public interface BaseRegistration {
}
