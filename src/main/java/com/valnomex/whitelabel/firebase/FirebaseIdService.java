package com.valnomex.whitelabel.firebase;

/**
 * Keeps the messaging registration token that ApiClient sends as X_VALNOMEX_ANDROID_REGISTRATION_ID.
 * It is held in memory; null while no token is given.
 */
public class FirebaseIdService {
    /**
     * volatile, so every thread reading it sees the latest token written.
     */
    private static volatile String registrationId;

    public static String getRegistrationId() {
        return registrationId;
    }
}
