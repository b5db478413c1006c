package com.selvevik.asiamessenger.chat.gallery.utils;

/** Where an image worker finds the data (a path, a resource id) for a position. */
public class ImageSource {

    public static abstract class Adapter {
        public abstract Object getItem(int position);
    }
}
