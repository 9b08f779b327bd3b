/*
 * Stand-in for the Facebook SDK's Profile: no profile is ever loaded, so the current one is null.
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
        return null;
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
