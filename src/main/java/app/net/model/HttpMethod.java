/*
 * Lists the request kinds a request can set, with DOWNLOAD beside three HTTP verbs.
 */
package app.net.model;

public enum HttpMethod {
    GET,
    POST,
    DELETE,
    DOWNLOAD;

    HttpMethod() {
    }
}
