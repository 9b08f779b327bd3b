/*
 * Stand-in for the Facebook SDK's Profile: while someone is logged in (a current access token, which only
 * a test sets) there is a current profile for that user; no Graph API is reached, so its names are unknown.
 */
package com.facebook;

public final class Profile {
    private String firstName;
    private String middleName;
    private String lastName;
    private String name;

    private Profile() {
    }

    public static Profile getCurrentProfile() {
        // Each call makes a new object, where the SDK returns its one cached profile.
        return AccessToken.getCurrentAccessToken() == null ? null : new Profile();
    }

    public String getFirstName() {
        return firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getName() {
        return name;
    }
}
