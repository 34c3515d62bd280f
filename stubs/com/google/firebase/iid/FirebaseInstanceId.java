/*
 * Stand-in for Google's Firebase messaging instance id, which is not served here. Only the members
 * the app calls: a() gives the instance (getInstance()) and d() its token (getToken()), which is
 * always null here, so ApiClient falls back to FirebaseIdService.getRegistrationId().
 */
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId a() {
        return instance;
    }

    public String d() {
        return null;
    }
}
