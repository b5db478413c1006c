// Stand-in for Google Play services plus (legacy Google+ API, not served here): a person's id,
// display name, image URL and profile URL.
package com.google.android.gms.plus.model.people;

public class Person {

    public static class Image {
        private final String url;

        public Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    private final String id;
    private final String displayName;
    private final Image image;
    private final String url;

    public Person(String id, String displayName, String imageUrl, String url) {
        this.id = id;
        this.displayName = displayName;
        this.image = new Image(imageUrl);
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Image getImage() {
        return image;
    }

    public String getUrl() {
        return url;
    }
}
