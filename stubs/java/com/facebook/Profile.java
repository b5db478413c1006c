// Stand-in for the Facebook SDK (not served here): the current profile, taken from the account
// typed on the plain sign-in screen.
package com.facebook;

import android.net.Uri;

public class Profile {
    private static Profile current;

    private final String id;
    private final String firstName;
    private final String middleName;
    private final String lastName;
    private final String name;
    private final String pictureUri;

    public Profile(String id, String firstName, String middleName, String lastName, String name, String pictureUri) {
        this.id = id;
        this.firstName = firstName;
        this.middleName = middleName;
        this.lastName = lastName;
        this.name = name;
        this.pictureUri = pictureUri;
    }

    public static synchronized Profile getCurrentProfile() {
        return current;
    }

    public static synchronized void setCurrentProfile(Profile profile) {
        current = profile;
    }

    public String getId() {
        return id;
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

    /** The typed picture, whatever size is asked for. */
    public Uri getProfilePictureUri(int width, int height) {
        return Uri.parse(pictureUri);
    }
}
