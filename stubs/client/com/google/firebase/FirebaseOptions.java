/*
 * Stand-in for Firebase's FirebaseOptions: the values the app hands to FirebaseApp.
 */
package com.google.firebase;

public final class FirebaseOptions {
    private final String gcmSenderId;

    /**
     * Unlike Firebase's, these options keep only the sender ID, dropping project ID, application
     * ID and API key.
     */
    private FirebaseOptions(Builder b) { gcmSenderId = b.gcmSenderId; }

    public String getGcmSenderId() { return gcmSenderId; }

    public static final class Builder {
        private String projectId, applicationId, gcmSenderId, apiKey;

        public Builder setProjectId(String v) { projectId = v; return this; }
        public Builder setApplicationId(String v) { applicationId = v; return this; }
        public Builder setGcmSenderId(String v) { gcmSenderId = v; return this; }
        public Builder setApiKey(String v) { apiKey = v; return this; }

        public FirebaseOptions build() {
            if (apiKey == null || apiKey.isEmpty()) throw new IllegalArgumentException("ApiKey must be set.");
            return new FirebaseOptions(this);
        }
    }
}
