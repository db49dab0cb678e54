/*
 * Supplies the fixed endpoints: a base URL for creating sessions and an update prefix for session
 * ids.
 */
package com.ralronia.aegis.core.session;

public abstract class ServerUrls {

    static String getBaseUrl() {
        return "https://analytics.example/api/v2/";
    }

    static String getUpdateUrl() {
        return "https://analytics.example/api/v2/update/";
    }
}
