package io.evrebex.inst.httpclient.resttemplate.v6;

import com.google.auto.service.AutoService;

import io.evrebex.agent.bootstrap.model.ComparableVersion;
import io.evrebex.inst.extension.ModuleDescription;
import io.evrebex.inst.extension.ModuleInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;
import io.evrebex.inst.httpclient.resttemplate.RestTemplateInstrumentation;

import java.util.Arrays;
import java.util.List;

/**
 * Trace headers and forwarded exclusions on RestTemplate requests for spring.web 6; the HTTP
 * library under the template records the call.
 */
@AutoService(ModuleInstrumentation.class)
public class RestTemplateV6ModuleInstrumentation extends ModuleInstrumentation {

    public RestTemplateV6ModuleInstrumentation() {
        super(
                "spring-restTemplate-v6",
                ModuleDescription.builder()
                        .name("spring.web")
                        .supportFrom(ComparableVersion.of("6.0"))
                        .supportTo(ComparableVersion.of("6.99"))
                        .build()
        );
    }

    @Override
    public List<TypeInstrumentation> instrumentationTypes() {
        return Arrays.asList(
                new RestTemplateInstrumentation(RestTemplateInstrumentation.V6ConstructorAdvice.class.getName()),
                new HttpAccessorInstrumentation()
        );
    }
}
