/*
 * Holds the answers from the basic-information registration step and turns gender, interest and
 * birth date into short strings. Every field is set once through the constructor, and the class
 * offers no setters.
 */
package com.belberia.adamdateseve.registration.model;

import android.net.Uri;

/**
 *
 * Model For Basic Information Step of the Registration Page
 */
public class RegistrationBasicInfo implements BaseRegistration {

    String username = null;

    int year = 0;

    int monthOfYear = 0;

    int dayOfMonth = 0;

    int selectedGender = 0;

    int selectedInterestedIn = 0;

    Uri photoUri = null;

    String password = null;

    String email = null;

    public RegistrationBasicInfo(String username, int year, int monthOfYear, int dayOfMonth, int selectedGender, int selectedInterestedIn, Uri photoUri, String password, String email) {
        this.username = username;
        this.year = year;
        this.monthOfYear = monthOfYear;
        this.dayOfMonth = dayOfMonth;
        this.selectedGender = selectedGender;
        this.selectedInterestedIn = selectedInterestedIn;
        this.photoUri = photoUri;
        this.password = password;
        this.email = email;
    }

    public String getUsername() {
        return username;
    }

    public int getYear() {
        return year;
    }

    public int getMonthOfYear() {
        return monthOfYear;
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }

    public int getSelectedGender() {
        return selectedGender;
    }

    public String getSelectedInterestedInAsString(){
        // A code of 0 maps to "f" and any other value maps to "m", which is the reverse of the
        // gender mapping below.
        return selectedInterestedIn == 0 ? "f" : "m";
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    public String getSelectedGenderAsString() {
        // A code of 0 maps to "m", and any other value, including a negative one, maps to "f".
        return selectedGender == 0 ? "m" : "f";
    }

    /**
     * Day and month are zero-padded to two digits, but the year is appended as is, so day 5, month
     * 3, year 1990 gives "05-03-1990". The month is used as stored, with no offset applied.
     */
    public String getBirthdayAsString() {                                             // Return DD-MM-YYYY
        return String.format("%02d", getDayOfMonth()) + "-"
                + String.format("%02d", getMonthOfYear()) + "-"
                + getYear();
    }

    public String getPassword() {
        return password;
    }

    public String getEmail() {
        return email;
    }
}
