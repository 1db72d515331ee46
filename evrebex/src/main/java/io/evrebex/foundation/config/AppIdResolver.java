/*
 * Works out an application identifier by trying sources in a fixed order and returning the first
 * non-empty one. The order is system properties and environment variables, then
 * spring.application.name from a property or classpath properties/YAML, then the launch command's
 * jar name, manifest or main class, then a Kubernetes-style hostname. Each helper returns null
 * when it finds nothing, so resolve moves on to the next source. Read errors in the classpath and
 * manifest helpers are logged and treated as no match. Nothing is cached, so each call re-reads
 * the sources it reaches.
 */
package io.evrebex.foundation.config;

import io.evrebex.agent.bootstrap.util.StringUtil;
import io.evrebex.foundation.logger.AgentLogger;
import io.evrebex.foundation.logger.AgentLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public final class AppIdResolver {

    private static final AgentLogger LOGGER = AgentLoggerFactory.getAgentLogger(AppIdResolver.class);

    private AppIdResolver() {}

    /**
     * Earlier sources win, so an explicit property or variable overrides anything derived from
     * files or the command line. The first seven sources are trimmed before returning, while the
     * jar and hostname results are returned as built. When every source fails, the literal unknown
     * is returned rather than null.
     */
    public static String resolve() {
        String id = System.getProperty("sp.app.id");
        if (StringUtil.isNotEmpty(id)) {
            LOGGER.info("AppId resolved from -D{}: {}", "sp.app.id", id);
            return id.trim();
        }

        id = System.getenv("SP_APP_ID");
        if (StringUtil.isNotEmpty(id)) {
            LOGGER.info("AppId resolved from SP_APP_ID env: {}", id);
            return id.trim();
        }

        id = System.getenv("OTEL_SERVICE_NAME");
        if (StringUtil.isNotEmpty(id)) {
            LOGGER.info("AppId resolved from OTEL_SERVICE_NAME env: {}", id);
            return id.trim();
        }

        id = System.getenv("SERVICE_NAME");
        if (StringUtil.isNotEmpty(id)) {
            LOGGER.info("AppId resolved from SERVICE_NAME env: {}", id);
            return id.trim();
        }

        id = System.getProperty("spring.application.name");
        if (StringUtil.isNotEmpty(id)) {
            LOGGER.info("AppId resolved from spring.application.name system property: {}", id);
            return id.trim();
        }

        id = readSpringAppNameFromClasspath();
        if (StringUtil.isNotEmpty(id)) {
            LOGGER.info("AppId resolved from classpath config (spring.application.name): {}", id);
            return id.trim();
        }

        id = System.getProperty("app.id");
        if (StringUtil.isNotEmpty(id)) {
            LOGGER.info("AppId resolved from -Dapp.id: {}", id);
            return id.trim();
        }

        id = extractFromApplicationJar();
        if (StringUtil.isNotEmpty(id)) {
            return id;
        }

        id = extractK8sDeploymentName();
        if (StringUtil.isNotEmpty(id)) {
            LOGGER.info("AppId resolved from K8s HOSTNAME: {}", id);
            return id;
        }

        LOGGER.warn("AppId not configured! Set -D{}=<id> or SP_APP_ID env var. Using 'unknown' which may cause data isolation issues.", "sp.app.id");
        return "unknown";
    }

    /**
     * Tries application.properties, then application.yml, then application.yaml, and stops at the
     * first one that yields a name. The BOOT-INF/classes/ probe detects a Spring Boot fat-jar
     * layout.
     */
    private static String readSpringAppNameFromClasspath() {
        ClassLoader loader = pickClassLoader();
        boolean bootInfLayout = loader.getResource("BOOT-INF/classes/") != null;

        String[] configFiles = {"application.properties", "application.yml", "application.yaml"};
        for (String file : configFiles) {
            String name = file.endsWith(".properties")
                ? readFromProperties(loader, bootInfLayout, file)
                : readFromYaml(loader, bootInfLayout, file);
            if (StringUtil.isNotEmpty(name)) {
                return name;
            }
        }
        return null;
    }
    private static InputStream openClasspathResource(ClassLoader loader, boolean bootInfLayout, String filename) {
        String path = bootInfLayout ? "BOOT-INF/classes/" + filename : filename;
        InputStream is = loader.getResourceAsStream(path);
        if (is == null && bootInfLayout) {
            is = loader.getResourceAsStream(filename);
        }
        return is;
    }

    /**
     * Scans lines rather than using java.util.Properties and returns the first
     * spring.application.name value that is non-empty and has no ${ placeholder. Placeholder lines
     * are passed over and the scan continues. Example: spring.application.name = orders yields
     * orders. Entries written with ':' are not recognised.
     */
    private static String readFromProperties(ClassLoader loader, boolean bootInfLayout, String resourceName) {
        try (InputStream is = openClasspathResource(loader, bootInfLayout, resourceName)) {
            if (is == null) {
                return null;
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (!line.startsWith("#") && !line.isEmpty() && line.startsWith("spring.application.name")) {
                        int eq = line.indexOf('=');
                        // eq > 0 rejects a line starting with '=', and eq < length - 1 rejects a
                        // line ending in '=' with nothing after it.
                        if (eq > 0 && eq < line.length() - 1) {
                            String value = line.substring(eq + 1).trim();
                            if (!value.isEmpty() && !value.contains("${")) {
                                return value;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.info("Failed to read {} from classpath: {}", resourceName, e.getMessage());
        }
        return null;
    }

    /**
     * Tracks indentation just enough to find the name, either as a flat dotted key or nested as
     * spring:, application:, name:. Any other top-level key closes the spring block. After
     * application:, only the next non-comment line is checked, so name: must follow it directly.
     */
    private static String readFromYaml(ClassLoader loader, boolean bootInfLayout, String resourceName) {
        try (InputStream is = openClasspathResource(loader, bootInfLayout, resourceName)) {
            if (is == null) {
                return null;
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                String line;
                boolean inSpring = false;
                boolean inApplication = false;
                while ((line = reader.readLine()) != null) {
                    String trimmed = line.trim();
                    if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                        continue;
                    }
                    // Checked before indentation, so this form matches at any depth. It ends the
                    // scan of this file even when extractYamlValue returns null for a placeholder.
                    if (trimmed.startsWith("spring.application.name:")) {
                        return extractYamlValue(trimmed);
                    }
                    int indent = leadingSpaces(line);
                    if (indent == 0 && trimmed.startsWith("spring:")) {
                        inSpring = true;
                        inApplication = false;
                        continue;
                    }
                    if (indent == 0) {
                        inSpring = false;
                        inApplication = false;
                        continue;
                    }
                    if (inSpring && trimmed.startsWith("application:")) {
                        inApplication = true;
                        continue;
                    }
                    if (inApplication && trimmed.startsWith("name:")) {
                        return extractYamlValue(trimmed);
                    }
                    // Any other line inside the application block closes it, so a later name: key
                    // is not taken.
                    if (inApplication) {
                        inApplication = false;
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.info("Failed to read {} from classpath: {}", resourceName, e.getMessage());
        }
        return null;
    }

    /**
     * Takes the text after the first colon, removes an inline comment, strips one pair of matching
     * outer quotes and rejects empty or ${ values. Example: name: "orders"  # svc gives orders.
     */
    private static String extractYamlValue(String line) {
        int colon = line.indexOf(':');
        if (colon >= 0 && colon < line.length() - 1) {
            String value = line.substring(colon + 1).trim();
            // Drops an inline comment, i.e. a '#' at the start or after a space.
            int hash = (" " + value).indexOf(" #");
            // Because of the one-space prefix, hash equals the index of '#' within value itself.
            if (hash >= 0) {
                value = value.substring(0, hash).trim();
            }
            if ((value.startsWith("\"") && value.endsWith("\"")) || 
                (value.startsWith("'") && value.endsWith("'"))) {
                value = value.substring(1, value.length() - 1);
            }
            if (!value.isEmpty() && !value.contains("${")) {
                return value;
            }
        }
        return null;
    }

    /**
     * Counts a space as 1 and a tab as 2 up to the first other character; readFromYaml only checks
     * whether the result is zero.
     */
    private static int leadingSpaces(String line) {
        int count = 0;
        for (int i = 0; i < line.length(); i++) {
            if (line.charAt(i) == ' ') {
                count++;
            } else if (line.charAt(i) == '\t') {
                count += 2;
            } else {
                break;
            }
        }
        return count;
    }

    /**
     * The first whitespace-separated token of sun.java.command is treated as a jar path when it
     * ends in .jar, or as a main class name when it contains a dot. For a jar, the filename is
     * preferred over the manifest.
     */
    private static String extractFromApplicationJar() {
        String cmd = System.getProperty("sun.java.command");
        if (StringUtil.isEmpty(cmd)) {
            return null;
        }

        String first = cmd.split("\\s+")[0];

        if (first.endsWith(".jar")) {
            String fromFilename = extractNameFromJarFilename(first);
            if (StringUtil.isNotEmpty(fromFilename)) {
                LOGGER.info("AppId resolved from JAR filename: {}", fromFilename);
                return fromFilename;
            }

            String fromManifest = extractFromManifest(first);
            if (StringUtil.isNotEmpty(fromManifest)) {
                return fromManifest;
            }
        }

        if (!first.endsWith(".jar") && first.contains(".")) {
            String derived = deriveNameFromClass(first);
            if (StringUtil.isNotEmpty(derived)) {
                LOGGER.info("AppId resolved from main class name: {}", derived);
                return derived;
            }
        }

        return null;
    }

    /**
     * Drops the directory part (either '/' or '\'), the .jar suffix and then the version. Example:
     * /opt/order-service-1.2.3.jar gives order-service, while app-2.0.jar reduces to app, which is
     * generic and yields null.
     */
    private static String extractNameFromJarFilename(String jarPath) {
        int lastSlash = Math.max(jarPath.lastIndexOf('/'), jarPath.lastIndexOf('\\'));
        String fileName = lastSlash >= 0 ? jarPath.substring(lastSlash + 1) : jarPath;

        // The caller has checked the .jar suffix, so there are always four characters to drop.
        String baseName = fileName.substring(0, fileName.length() - 4);

        baseName = stripVersionSuffix(baseName);

        return isGenericName(baseName) ? null : baseName;
    }

    /**
     * Reads only an existing regular file; a relative path resolves against the working directory.
     * Tries Implementation-Title unless it is generic, then Start-Class, then Main-Class unless it
     * mentions springframework or Launcher.
     */
    private static String extractFromManifest(String jarPath) {
        File file = new File(jarPath);
        if (!file.isFile()) {
            return null;
        }

        try (JarFile jar = new JarFile(file)) {
            Manifest manifest = jar.getManifest();
            if (manifest == null) {
                return null;
            }

            String implTitle = manifest.getMainAttributes().getValue("Implementation-Title");
            if (StringUtil.isNotEmpty(implTitle) && !isGenericName(implTitle.trim())) {
                LOGGER.info("AppId resolved from MANIFEST.MF Implementation-Title: {}", implTitle.trim());
                return implTitle.trim();
            }

            String startClass = manifest.getMainAttributes().getValue("Start-Class");
            if (StringUtil.isNotEmpty(startClass)) {
                String derived = deriveNameFromClass(startClass);
                if (StringUtil.isNotEmpty(derived)) {
                    LOGGER.info("AppId resolved from MANIFEST.MF Start-Class: {}", derived);
                    return derived;
                }
            }

            String mainClass = manifest.getMainAttributes().getValue("Main-Class");
            if (StringUtil.isNotEmpty(mainClass)
                    && !mainClass.contains("springframework")
                    && !mainClass.contains("Launcher")) {
                String derived = deriveNameFromClass(mainClass);
                if (StringUtil.isNotEmpty(derived)) {
                    LOGGER.info("AppId resolved from MANIFEST.MF Main-Class: {}", derived);
                    return derived;
                }
            }
        } catch (Exception e) {
            LOGGER.info("Failed to read JAR manifest: {}", e.getMessage());
        }

        return null;
    }

    /**
     * Takes the last package segment, stepping back one more when that segment is generic.
     * Example: com.acme.orders.OrderApp gives orders and com.acme.app.Main gives acme. With only
     * two parts, a generic segment is kept, so app.Main gives app.
     */
    static String deriveNameFromClass(String fqcn) {
        if (StringUtil.isEmpty(fqcn)) {
            return null;
        }

        String[] parts = fqcn.split("\\.");
        if (parts.length < 2) {
            return null;
        }

        String candidate = parts[parts.length - 2];
        if (isGenericName(candidate) && parts.length >= 3) {
            candidate = parts[parts.length - 3];
        }

        return candidate;
    }

    /**
     * Cuts at the first '-' followed by a digit and keeps what precedes it. Example: my-app-v2-3.1
     * gives my-app-v2, while -1.0 gives an empty string, which isGenericName rejects.
     */
    private static String stripVersionSuffix(String name) {
        int dash;
        for (int i = 0; i < name.length(); i = dash + 1) {
            dash = name.indexOf('-', i);
            if (dash < 0) {
                break;
            }
            if (dash + 1 < name.length() && Character.isDigit(name.charAt(dash + 1))) {
                return name.substring(0, dash);
            }
        }
        return name;
    }

    /**
     * Case-insensitive comparison against a fixed word list; an empty name also counts as generic.
     */
    private static boolean isGenericName(String name) {
        if (StringUtil.isEmpty(name)) {
            return true;
        }
        String lower = name.toLowerCase();
        return "app".equals(lower)
                || "application".equals(lower)
                || "service".equals(lower)
                || "server".equals(lower)
                || "main".equals(lower)
                || "boot".equals(lower)
                || "starter".equals(lower)
                || "launch".equals(lower);
    }

    /**
     * Matches hostnames shaped <name>-<9 or 10 chars>-<5 chars>, with both suffixes in lowercase
     * letters and digits, and returns <name>. Example: order-api-7d9f8c6b5d-x2k4q gives order-api,
     * while db-0 has too few parts.
     */
    private static String extractK8sDeploymentName() {
        String hostname = System.getenv("HOSTNAME");
        if (StringUtil.isEmpty(hostname)) {
            return null;
        }
        String[] parts = hostname.split("-");
        if (parts.length < 3) {
            return null;
        }
        String lastPart = parts[parts.length - 1];
        if (lastPart.length() != 5 || !isAlphanumeric(lastPart)) {
            return null;
        }

        String secondLastPart = parts[parts.length - 2];
        if (secondLastPart.length() < 9 || secondLastPart.length() > 10 || !isAlphanumeric(secondLastPart)) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length - 2; i++) {
            if (i > 0) sb.append("-");
            sb.append(parts[i]);
        }
        // Empty only when the single name part is empty, as with a hostname starting with '-'.
        return sb.length() > 0 ? sb.toString() : null;
    }

    private static boolean isAlphanumeric(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Prefers the thread context class loader and falls back to this class's loader when the
     * thread has none.
     */
    private static ClassLoader pickClassLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : AppIdResolver.class.getClassLoader();
    }
}
