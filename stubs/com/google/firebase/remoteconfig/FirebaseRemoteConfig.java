// Stand-in for Firebase Remote Config, which can't be had here: serves the values of
// remote_config.properties (the remote console's stand-in), "" and 0 for keys it lacks.
package com.google.firebase.remoteconfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Properties values = new Properties();

    private FirebaseRemoteConfig() {
        try (InputStream in = FirebaseRemoteConfig.class.getResourceAsStream("/remote_config.properties")) {
            values.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static FirebaseRemoteConfig getInstance() {
        // Never throws, unlike Firebase, which throws when no FirebaseApp has been initialized.
        return INSTANCE;
    }

    public String getString(String key) {
        return values.getProperty(key, "");
    }

    public long getLong(String key) {
        return Long.parseLong(values.getProperty(key, "0"));
    }
}
