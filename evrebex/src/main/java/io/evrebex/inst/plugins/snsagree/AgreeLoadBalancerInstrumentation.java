/*
 * Selects the public select methods on two exactly named load balancer classes and attaches the
 * shared AgreeMethodAdvice to them by class name. No parameters or return type are constrained, so
 * each public, non-abstract overload of select matches.
 */
package io.evrebex.inst.plugins.snsagree;

import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;

import java.util.Collections;
import java.util.List;

import shaded.net.bytebuddy.description.method.MethodDescription;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.matcher.ElementMatcher;
import shaded.net.bytebuddy.matcher.ElementMatchers;

/**
 * cn.com.agree.ab.a5.gateway.loadbalancer.GrayLoadBalancer / ZoneLoadBalancer
 * 拦截 public select，录制/回放返回值
 */
public class AgreeLoadBalancerInstrumentation extends TypeInstrumentation {

    private static final String GRAY_LB = "cn.com.agree.ab.a5.gateway.loadbalancer.GrayLoadBalancer";
    private static final String ZONE_LB = "cn.com.agree.ab.a5.gateway.loadbalancer.ZoneLoadBalancer";

    @Override
    protected ElementMatcher<TypeDescription> typeMatcher() {
        // Only these two exact names match; their subclasses or siblings are left alone.
        return ElementMatchers.namedOneOf(GRAY_LB, ZONE_LB);
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        // Abstract declarations are excluded, so only select methods with a body get advice.
        ElementMatcher.Junction<MethodDescription> matcher =
                ElementMatchers.named("select")
                        .and(ElementMatchers.isPublic())
                        .and(ElementMatchers.not(ElementMatchers.isAbstract()));

        return Collections.singletonList(
                new MethodInstrumentation(matcher, AgreeMethodAdvice.class.getName())
        );
    }
}
