/*
 * Finds the API base URL in the first non-blank source and normalizes it to an http or https URL
 * without trailing slashes. It then joins endpoint paths onto that URL. resolve() yields null when
 * every source is blank, and require() turns that null into an IllegalStateException. url(path)
 * builds on require(), so an unset or malformed URL surfaces as IllegalStateException where the
 * path is joined.
 */
package io.evrebex.agent.bootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Properties;

/**
 * Shared Bootstrap/Agent access to the API base URL.
 *
 * <p>Source precedence: {@code -Dsp.api.url} &gt; {@code SP_API_URL} &gt;
 * embedded {@code META-INF/sp/sp.agent.conf}.
 */
public final class ApiUrl {
    static final String EMBEDDED_CONF_PATH = "META-INF/sp/sp.agent.conf";
    static final String API_URL_ENV = "SP_API_URL";

    private ApiUrl() {
    }

    /**
     * Whitespace-only values count as unset, so a blank system property falls through to the
     * environment variable and then to the embedded file.
     */
    public static String resolve() {
        String url = System.getProperty("sp.api.url");
        if (isBlank(url)) {
            url = System.getenv(API_URL_ENV);
        }
        if (isBlank(url)) {
            url = readEmbedded();
        }
        if (isBlank(url)) {
            return null;
        }
        return normalize(url);
    }

    public static String require() {
        String url = resolve();
        if (url == null) {
            throw new IllegalStateException(
                    "sp.api.url is required. Set -Dsp.api.url=<url> or SP_API_URL (e.g. http://127.0.0.1:8090)");
        }
        return url;
    }

    /**
     * Resolves path below the path of {@link #require()}; a leading slash on path is ignored.
     */
    public static String url(String path) {
        String base = require();
        // A null or empty path returns the normalized base unchanged, with no trailing slash.
        if (path == null || path.isEmpty()) {
            return base;
        }
        try {
            URI baseUri = new URI(base);
            String p = path.startsWith("/") ? path.substring(1) : path;
            URI dirUri = baseUri.resolve(baseUri.getRawPath() + "/");
            // The ./ prefix keeps a first path segment that contains a colon from being read as a
            // URI scheme.
            return dirUri.resolve("./" + p).toASCIIString();
        } catch (URISyntaxException ex) {
            throw new IllegalStateException("cannot join sp.api.url with path: " + path, ex);
        }
    }

    static String normalize(String url) {
        try {
            URI uri = new URI(url.trim());
            String scheme = uri.getScheme();
            // A value without a scheme, such as localhost:8090, parses with scheme localhost and
            // is rejected here.
            if (scheme == null || (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))) {
                throw new IllegalStateException(
                        "sp.api.url must include http:// or https://, got: " + url);
            }
            String path = uri.getPath();
            if (path == null || path.isEmpty() || "/".equals(path)) {
                path = null;
            } else {
                while (path.endsWith("/")) {
                    path = path.substring(0, path.length() - 1);
                }
            }
            URI normalized = new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(),
                    path, uri.getQuery(), uri.getFragment());
            return normalized.toASCIIString();
        } catch (URISyntaxException ex) {
            throw new IllegalStateException("sp.api.url is invalid: " + url, ex);
        }
    }

    static String readEmbedded() {
        return readEmbeddedConf(EMBEDDED_CONF_PATH);
    }

    static String readEmbeddedConf(String resourcePath) {
        ClassLoader cl = ApiUrl.class.getClassLoader();
        // A null class loader means the class was loaded by the bootstrap loader, so no resource
        // lookup is possible and the embedded source counts as absent.
        if (cl == null) {
            return null;
        }
        try (InputStream is = cl.getResourceAsStream(resourcePath)) {
            if (is == null) {
                return null;
            }
            Properties props = new Properties();
            props.load(is);
            return props.getProperty("sp.api.url");
        } catch (IOException ex) {
            // A read failure is treated like a missing file, so resolve() reports the URL as
            // unset.
            return null;
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
