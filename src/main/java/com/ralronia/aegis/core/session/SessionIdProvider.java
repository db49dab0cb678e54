/*
 * Lazy singleton holding two ids: an initial id fixed when the instance is built, and a token that
 * regenerateToken replaces. AnalyticsSession calls regenerateToken whenever it is built without a
 * session id.
 */
package com.ralronia.aegis.core.session;

import java.util.Random;
import java.util.UUID;

public final class SessionIdProvider {


    private final String initialId;
    private String sessionToken;
    private static volatile SessionIdProvider sInstance;

    private SessionIdProvider() {
        this.initialId = this.generateId();
    }

    public static SessionIdProvider getInstance() {
        if (sInstance == null) {
            synchronized (SessionIdProvider.class) {
                if (sInstance == null) {
                    sInstance = new SessionIdProvider();
                }
            }
        }
        return sInstance;
    }

    private String generateId() {
        // During construction initialId is still null, so the UUID path runs. A 36-character UUID
        // string cut at index 18 keeps 18 characters including two hyphens, leaving a 16-character
        // hex id.
        if (initialId != null) {
            return initialId;
        }
        String uuid = UUID.randomUUID().toString();
        uuid = uuid.substring(uuid.length() / 2);
        uuid = uuid.replace("-", "");
        return uuid;
    }

    public synchronized void regenerateToken() {
        StringBuilder builder = new StringBuilder(UUID.randomUUID().toString());
        // A UUID string without its four hyphens is 32 hex characters, so the token comes out 32
        // characters long.
        String uuid = builder.toString().replace("-", "");

        builder = new StringBuilder(uuid);
        if (builder.length() < 32) {
            while (builder.length() < 32) {
                builder.append(new Random().nextInt(10));
            }
        } else {
            builder = new StringBuilder(builder.substring(0, 32));
        }

        this.sessionToken = builder.toString();
    }

    /**
     * Creates a token on first use. It holds the instance lock, as regenerateToken does, so
     * concurrent first calls get the same token.
     */
    public synchronized String getToken() {
        if (this.sessionToken != null) {
            return this.sessionToken;
        } else {
            this.regenerateToken();
            return this.sessionToken;
        }
    }

    public String getInitialId() {
        return this.initialId;
    }
}
