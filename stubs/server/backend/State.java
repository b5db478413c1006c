/*
 * The data of the REST backend replacement (BackendServer), standing in for the product backend's
 * database: users and their devices, profiles, settings, address books, likes, blocks, reports, channels,
 * channel posts, packages, countries and governorates, uploaded files. Kept in memory, and saved as
 * JSON under the server's data folder when it has one.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class State {
    String apiKey;
    int nextUserId = 1001;
    int nextChannelId = 1;
    int nextPostId = 1;
    int nextFileId = 1;
    Map<String, User> users = new LinkedHashMap<>();
    Map<String, Channel> channels = new LinkedHashMap<>();
    Map<String, Post> posts = new LinkedHashMap<>();
    Map<String, StoredFile> files = new LinkedHashMap<>();
    List<Pack> packages = new ArrayList<>();
    List<Country> countries = new ArrayList<>();
    List<Report> reports = new ArrayList<>();

    static class User {
        String id;
        String msisdn;          // country code + national number, digits only
        String countryCode;
        String pin;
        boolean verified;
        String token;
        String xmppPass;
        String imsi, mcc, mnc, pushId, deviceModel, idApplication;
        String firstName, lastName, gender, maritalStatus, dateOfBirth, image, idProvince;
        String googleId, facebookId, linkedInId;
        Double lat, lng;
        Map<String, String> settings = new LinkedHashMap<>();   // request key names of NotificationSettingsRequest
        Map<String, String> contacts = new LinkedHashMap<>();   // address book: normalised number -> name
        Map<String, String> likes = new LinkedHashMap<>();      // user id -> "1" like, "0" pass
        Set<String> blocked = new LinkedHashSet<>();
        Map<String, String> filter = new LinkedHashMap<>();     // last DiscoverySetSettings filter

        String fullName() {
            String f = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
            return f;
        }

        String setting(String key) {
            String v = settings.get(key);
            return v == null ? "1" : v;
        }
    }

    static class Channel {
        String id, ownerId, name, description, image, url, facebookId, isPublic, state, languageId;
        long created;
        Set<String> members = new LinkedHashSet<>();
    }

    static class Post {
        String id, channelId, description, feedImage, url, width, height, facebookFeedId;
        int mediaType;
        long created;
    }

    static class StoredFile {
        String id, owner, name, path;
        long size;
    }

    static class Report {
        String reporterId, reportedId, imageReason, nickNameReason, reason;
    }

    static class Pack {
        int id;
        String price, description;

        Pack(int id, String price, String description) {
            this.id = id;
            this.price = price;
            this.description = description;
        }
    }

    static class Country {
        String id, name, code;
        List<String[]> provinces = new ArrayList<>();  // {id, name}
    }

    /** Packages and countries a fresh server starts with (tests may add more). */
    static State fresh() {
        State s = new State();
        s.packages.add(new Pack(1, "1.99 USD", "One month"));
        s.packages.add(new Pack(2, "9.99 USD", "Six months"));
        s.packages.add(new Pack(3, "17.99 USD", "One year"));
        String[][] data = {
                {"1", "Iraq", "964", "Baghdad", "Basra", "Nineveh", "Erbil", "Sulaymaniyah", "Duhok", "Kirkuk", "Najaf", "Karbala",
                        "Babil", "Anbar", "Diyala", "Wasit", "Maysan", "Dhi Qar", "Muthanna", "Qadisiyyah", "Saladin"},
                {"2", "Jordan", "962", "Amman", "Irbid", "Zarqa", "Aqaba"},
                {"3", "Norway", "47", "Oslo", "Vestland", "Trøndelag"},
        };
        int pid = 1;
        for (String[] c : data) {
            Country country = new Country();
            country.id = c[0];
            country.name = c[1];
            country.code = c[2];
            for (int i = 3; i < c.length; i++) country.provinces.add(new String[]{Integer.toString(pid++), c[i]});
            s.countries.add(country);
        }
        return s;
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    static State load(File file) throws IOException {
        return GSON.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), State.class);
    }

    void save(File file) throws IOException {
        File tmp = new File(file.getPath() + ".tmp");
        Files.write(tmp.toPath(), GSON.toJson(this).getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
