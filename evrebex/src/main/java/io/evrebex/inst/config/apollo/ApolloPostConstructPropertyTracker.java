/*
 * Re-runs the @PostConstruct methods of every singleton bean in the Spring bean factory captured
 * by ApolloSpringConfigHelper. refreshAll reads bean names, singleton status and instances from
 * the factory by reflection. findPostConstructMethods collects zero-argument methods annotated
 * with the jakarta or javax PostConstruct annotation across the class hierarchy. Errors are logged
 * per bean and do not reach the caller.
 */
package io.evrebex.inst.config.apollo;

import io.evrebex.inst.runtime.log.LogManager;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ApolloPostConstructPropertyTracker {

    private static final String LOG_TITLE = "sp.apollo.postconstruct";

    // jakarta.annotation.PostConstruct or javax.annotation.PostConstruct
    private static final String[] POST_CONSTRUCT_ANNOTATIONS = {
            "jakarta.annotation.PostConstruct",
            "javax.annotation.PostConstruct"
    };

    /**
     * Re-scan all singleton beans for @PostConstruct methods and invoke them again.
     */
    public static void refreshAll() {
        // Without a captured factory the method does nothing.
        Object beanFactory = getBeanFactory();
        if (beanFactory == null) {
            return;
        }
        try {
            // The factory's runtime class must have public getBeanDefinitionNames, getBean(String)
            // and isSingleton(String); if any is missing, the whole refresh is skipped with a
            // warning.
            Method getNamesMethod = beanFactory.getClass().getMethod("getBeanDefinitionNames");
            String[] beanNames = (String[]) getNamesMethod.invoke(beanFactory);
            Method getBeanMethod = beanFactory.getClass().getMethod("getBean", String.class);
            Method isSingletonMethod = beanFactory.getClass().getMethod("isSingleton", String.class);

            for (String name : beanNames) {
                try {
                    // The singleton check comes before getBean so other scopes are never
                    // instantiated just to be scanned; a null Boolean or any error is logged and
                    // that bean skipped.
                    if (!(Boolean) isSingletonMethod.invoke(beanFactory, name)) continue;
                    Object bean = getBeanMethod.invoke(beanFactory, name);
                    if (bean == null) continue;
                    List<Method> initMethods = findPostConstructMethods(bean.getClass());
                    for (Method m : initMethods) {
                        // setAccessible allows private init methods to be called; each runs with
                        // no arguments on the existing instance, in the order
                        // findPostConstructMethods returned.
                        m.setAccessible(true);
                        m.invoke(bean);
                        LogManager.info(LOG_TITLE, "Re-invoked @PostConstruct: " + bean.getClass().getSimpleName() + "." + m.getName());
                    }
                } catch (Throwable e) {
                    // Unwraps InvocationTargetException so the init method's own exception is
                    // logged; the remaining init methods of this bean are skipped, while methods
                    // already run stay run.
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    LogManager.warn(LOG_TITLE, "refresh error for bean " + name + ": " + cause);
                }
            }
        } catch (Throwable e) {
            LogManager.warn(LOG_TITLE, "refreshAll error: " + e.getMessage());
        }
    }

    private static List<Method> findPostConstructMethods(Class<?> clazz) {
        List<Method> result = new ArrayList<>();
        // Walks from the bean's class up to, but excluding, Object, so a subclass's methods come
        // before its superclass's; getDeclaredMethods includes private ones at each level.
        for (Class<?> current = clazz; current != null && current != Object.class; current = current.getSuperclass()) {
            for (Method m : current.getDeclaredMethods()) {
                if (m.getParameterCount() == 0) {
                    for (Annotation a : m.getAnnotations()) {
                        String aName = a.annotationType().getName();
                        for (String target : POST_CONSTRUCT_ANNOTATIONS) {
                            if (target.equals(aName)) {
                                result.add(m);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    private static Object getBeanFactory() {
        try {
            // A missing, non-static or unset field yields null.
            Field field = ApolloSpringConfigHelper.class.getDeclaredField("capturedBeanFactory");
            field.setAccessible(true);
            return field.get(null);
        } catch (Throwable e) {
            return null;
        }
    }
}
