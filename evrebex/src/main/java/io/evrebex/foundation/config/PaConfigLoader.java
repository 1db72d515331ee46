/*
 * Loads URL and service lists from a config.txt beside the agent jar into static fields, but only
 * when load is called with msCategory 1. Lines saying urls: or services: switch sections, and
 * other trimmed non-blank lines go to the current section. Lines before any header count as URLs.
 * Until a load finishes, getUrls and getServices return null and isInitialized returns false.
 */
package io.evrebex.foundation.config;

import io.evrebex.agent.bootstrap.InstrumentationHolder;
import io.evrebex.foundation.logger.AgentLogger;
import io.evrebex.foundation.logger.AgentLoggerFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class PaConfigLoader {

    private static final AgentLogger LOGGER = AgentLoggerFactory.getAgentLogger(PaConfigLoader.class);

    private static boolean initialized = false;

    private static List<String> urls;

    private static List<String> services;

    
    public static List<String> getUrls() {
        return urls;
    }

    public static List<String> getServices() {
        return services;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Returns without touching state when msCategory isn't 1, the directory can't be found or the
     * file is absent. An IOException while reading is rethrown unchecked.
     */
    public static void load(int msCategory) {
        try {
            if (msCategory != 1) {
                LOGGER.info("[debug] PaConfigLoader skipped, msCategory={} (only loads when msCategory=1)", msCategory);
                return;
            }
            Path path = getAgentJarDirectory();
            if (path == null) {
                return;
            }
            Path filePath = path.resolve("config.txt");
            LOGGER.info("[debug] PaConfigLoader looking for config.txt at: {}", path.toAbsolutePath());
            if (!Files.exists(filePath)) {
                LOGGER.info("[debug] config.txt not found, blockUrls will be null");
                return;
            }
            List<String> lines = Files.readAllLines(filePath);

            boolean isUrlSection = true;

            // Both lists are replaced rather than appended to, so a later successful load discards
            // earlier contents.
            urls = new ArrayList<>(lines.size());
            services = new ArrayList<>(80);
            for (String line : lines) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                if (line.equals("urls:")) {
                    isUrlSection = true;
                    continue;
                }
                if (line.equals("services:")) {
                    isUrlSection = false;
                    continue;
                }
                if (isUrlSection) {
                    urls.add(line);
                }else {
                    services.add(line);
                }
            }
            // Set only after every line has been sorted into a section.
            initialized = true;
            LOGGER.info("[debug] PaConfigLoader loaded config.txt, urls.size={}, services.size={}", urls.size(), services.size());
        } catch (IOException e) {
            throw new RuntimeException("加载配置数据失败", e);
        }
    }

    /**
     * A path not ending in .jar is used as the directory itself; otherwise the jar's parent is
     * used. Any exception is logged and gives null, which makes load return early.
     */
    private static Path getAgentJarDirectory() {
        try {
            Path jarPath = Paths.get(InstrumentationHolder.getAgentFile().toURI());
            if (!jarPath.toString().endsWith(".jar")) {
                return jarPath;
            }
            return jarPath.getParent();
        } catch (Exception e) {
            LOGGER.warn("PaConfigLoader获取 JAR 路径异常", e);
            return null;
        }
    }

}
