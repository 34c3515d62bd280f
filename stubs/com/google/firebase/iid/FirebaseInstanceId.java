/*
 * Stand-in for Google's Firebase messaging instance id, which is not served here. Only the members
 * the app calls: getInstance() gives the instance and getToken() its token, which is
 * always null here, so ApiClient falls back to FirebaseIdService.getRegistrationId().
 */
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return null;
    }
}
