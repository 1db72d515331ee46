package io.evrebex.agent;

import io.evrebex.agent.bootstrap.AgentInstaller;
import io.evrebex.agent.bootstrap.httpclient.JdkHttpClientBridge;
import io.evrebex.agent.bootstrap.model.ComparableVersion;
import io.evrebex.foundation.config.IgnoreModuleConfiguration;
import io.evrebex.inst.extension.ExtensionTransformer;
import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.ModuleDescription;
import io.evrebex.inst.extension.ModuleInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;
import io.evrebex.inst.runtime.log.LogManager;
import shaded.net.bytebuddy.agent.builder.AgentBuilder;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.dynamic.DynamicType;
import shaded.net.bytebuddy.utility.JavaModule;

import java.io.File;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import static shaded.net.bytebuddy.matcher.ElementMatchers.isSynthetic;
import static shaded.net.bytebuddy.matcher.ElementMatchers.nameStartsWith;

/**
 * Installs every ModuleInstrumentation found by ServiceLoader and not ignored, as ByteBuddy advice
 * with retransformation, JDK classes included, then adds the ExtensionTransformers.
 */
public class AgentInstallerImpl implements AgentInstaller {

    private static final String LOG_TITLE = "[EvreBex]installer";

    private final Instrumentation inst;

    private final IgnoreModuleConfiguration ignoreConfig = new IgnoreModuleConfiguration();

    public AgentInstallerImpl(Instrumentation inst) {
        this.inst = inst;
        ignoreConfig.setIgnoredModules(System.getProperty("sp.disabled.modules"));
    }

    @Override
    public void install() {
        // The default ignores bootstrap-loaded types; JDK classes are instrumented too, and java.base
        // is given a read edge to the bootstrap jar's unnamed module so inlined advice can call it.
        AgentBuilder builder = new AgentBuilder.Default()
                .disableClassFormatChanges()
                .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                .with(new ErrorListener())
                .ignore(isSynthetic().or(nameStartsWith("shaded.")).or(nameStartsWith("io.evrebex.agent."))
                        .or(nameStartsWith("io.evrebex.inst.")).or(nameStartsWith("io.evrebex.foundation."))
                        .or(nameStartsWith("io.evrebex.attr.")).or(nameStartsWith("io.evrebex.extension.")))
                .assureReadEdgeTo(inst, JdkHttpClientBridge.class);

        for (ModuleInstrumentation module : ServiceLoader.load(ModuleInstrumentation.class, getClassLoader())) {
            if (ignoreConfig.isModuleIgnored(module.name())) {
                LogManager.info(LOG_TITLE, "module skipped (disabled): " + module.name());
                continue;
            }
            for (TypeInstrumentation type : module.instrumentationTypes()) {
                AgentBuilder.Transformer.ForAdvice advice = new AgentBuilder.Transformer.ForAdvice()
                        .include(getClassLoader());
                for (MethodInstrumentation method : type.methodAdvices()) {
                    advice = advice.advice(method.getMethodMatcher(), method.getAdviceClassName());
                }
                builder = builder.type(new ModuleMatcher(module, type)).transform(advice);
            }
            LogManager.info(LOG_TITLE, "module installed: " + module.name()
                    + (module.moduleDescription() == null ? "" : " for " + module.moduleDescription()));
        }
        builder.installOn(inst);

        for (ExtensionTransformer transformer : ServiceLoader.load(ExtensionTransformer.class, getClassLoader())) {
            if (ignoreConfig.isModuleIgnored(transformer.name()) || !transformer.validate()) {
                LogManager.info(LOG_TITLE, "transformer skipped: " + transformer.name());
                continue;
            }
            inst.addTransformer(transformer, true);
            LogManager.info(LOG_TITLE, "transformer installed: " + transformer.name());
        }
    }

    @Override
    public ClassLoader getClassLoader() {
        return AgentInstallerImpl.class.getClassLoader();
    }

    /**
     * A type of one module: its type matcher, the module's class-loader matcher, and, when the module
     * names a library, the version of the jar the type comes from inside the module's range.
     */
    private static final class ModuleMatcher implements AgentBuilder.RawMatcher {
        private static final Map<String, ComparableVersion> JAR_VERSIONS = new ConcurrentHashMap<>();
        private static final ComparableVersion NOT_FOUND = ComparableVersion.of("");

        private final ModuleInstrumentation module;
        private final TypeInstrumentation type;

        ModuleMatcher(ModuleInstrumentation module, TypeInstrumentation type) {
            this.module = module;
            this.type = type;
        }

        @Override
        public boolean matches(TypeDescription typeDescription, ClassLoader classLoader, JavaModule javaModule,
                               Class<?> classBeingRedefined, ProtectionDomain protectionDomain) {
            if (!type.matcher().matches(typeDescription) || !module.matcher().matches(classLoader)) {
                return false;
            }
            ModuleDescription description = module.moduleDescription();
            if (description == null) {
                return true;
            }
            CodeSource codeSource = protectionDomain == null ? null : protectionDomain.getCodeSource();
            URL location = codeSource == null ? null : codeSource.getLocation();
            if (location == null) {
                return false;
            }
            ComparableVersion version = JAR_VERSIONS.computeIfAbsent(location + "|" + description.getName(),
                    key -> jarVersion(location, description.getName()));
            boolean supported = version != NOT_FOUND && description.isSupported(version);
            if (!supported) {
                LogManager.info(LOG_TITLE, "module " + module.name() + " skipped for " + typeDescription.getName()
                        + ": " + description.getName() + " version " + version + " not in range");
            }
            return supported;
        }

        /**
         * The version of the jar at location when it calls itself name: by Bundle-Name,
         * Bundle-SymbolicName, Automatic-Module-Name or Implementation-Title in its manifest, or by
         * groupId:artifactId of a pom.properties under META-INF/maven.
         */
        private static ComparableVersion jarVersion(URL location, String name) {
            try (JarFile jar = new JarFile(new File(location.toURI()))) {
                if (jar.getManifest() != null) {
                    Attributes main = jar.getManifest().getMainAttributes();
                    if (name.equals(main.getValue("Bundle-Name")) || name.equals(main.getValue("Bundle-SymbolicName"))
                            || name.equals(main.getValue("Automatic-Module-Name"))
                            || name.equals(main.getValue("Implementation-Title"))) {
                        String version = main.getValue("Bundle-Version");
                        return ComparableVersion.of(version != null ? version : main.getValue("Implementation-Version"));
                    }
                }
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    if (entry.getName().startsWith("META-INF/maven/") && entry.getName().endsWith("/pom.properties")) {
                        Properties pom = new Properties();
                        try (InputStream in = jar.getInputStream(entry)) {
                            pom.load(in);
                        }
                        if (name.equals(pom.getProperty("groupId") + ":" + pom.getProperty("artifactId"))) {
                            return ComparableVersion.of(pom.getProperty("version"));
                        }
                    }
                }
            } catch (Exception e) {
                LogManager.warn(LOG_TITLE, "cannot read " + location, e);
            }
            return NOT_FOUND;
        }
    }

    private static final class ErrorListener extends AgentBuilder.Listener.Adapter {
        @Override
        public void onError(String typeName, ClassLoader classLoader, JavaModule module, boolean loaded,
                            Throwable throwable) {
            LogManager.warn(LOG_TITLE, "failed to instrument " + typeName, throwable);
        }

        @Override
        public void onTransformation(TypeDescription typeDescription, ClassLoader classLoader, JavaModule module,
                                     boolean loaded, DynamicType dynamicType) {
            LogManager.info(LOG_TITLE, "instrumented " + typeDescription.getName());
        }
    }
}
