/*
 * Holds the single setting the client needs, the server root, read once when the class is first
 * loaded.
 */
package com.dorvofen.cme;

/**
 * Where the CME server is. The system property cme.baseUrl overrides the default.
 */
final class Config {

    /** The server's root, without a trailing slash. Not final, so that a test can point it elsewhere. */
    static String BASE_URL = System.getProperty("cme.baseUrl", "http://localhost:8080");

    private Config() {
    }
}
