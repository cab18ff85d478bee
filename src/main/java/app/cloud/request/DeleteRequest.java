/*
 * Builds an Apache HTTP request that sends DELETE and can still carry a body, because it extends
 * the entity-enclosing base.
 */
package app.cloud.request;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

public class DeleteRequest extends HttpEntityEnclosingRequestBase {
    public DeleteRequest(String url) {
        super();
        // URI.create throws IllegalArgumentException for a malformed url.
        setURI(URI.create(url));
    }

    public String getMethod() {
        return "DELETE";

    }
}
