package com.selvevik.asiamessenger.http;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

/** The file parts of a multipart/form-data upload. */
public class MultipartParams {

    final Map<String, File> files = new LinkedHashMap<String, File>();

    public void put(String key, File file) throws FileNotFoundException {
        if (file == null || !file.exists()) {
            throw new FileNotFoundException(String.valueOf(file));
        }
        files.put(key, file);
    }
}
