// Stand-in for the Facebook SDK: the signed-in user's profile; the callers never log in, so there is none.
package com.facebook;

public class Profile {
    private static Profile current;
    private final String firstName;
    private final String middleName;
    private final String lastName;

    Profile(String firstName, String middleName, String lastName) {
        this.firstName = firstName;
        this.middleName = middleName;
        this.lastName = lastName;
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    public String getName() {
        return firstName + " " + lastName;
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
}
