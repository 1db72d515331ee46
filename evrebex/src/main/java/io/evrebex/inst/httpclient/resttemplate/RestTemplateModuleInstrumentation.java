/*
 * Registers the Spring RestTemplate module for service loading, declared as supporting spring.web
 * from 5.0 to 5.99. It supplies two type instrumentations: RestTemplateInstrumentation, and
 * HttpAccessorInstrumentation, which adds trace headers as each request is created.
 */
package io.evrebex.inst.httpclient.resttemplate;

import com.google.auto.service.AutoService;

import io.evrebex.agent.bootstrap.model.ComparableVersion;
import io.evrebex.inst.extension.ModuleDescription;
import io.evrebex.inst.extension.ModuleInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;

import java.util.Arrays;
import java.util.List;

@AutoService(ModuleInstrumentation.class)
public class RestTemplateModuleInstrumentation extends ModuleInstrumentation {

    public RestTemplateModuleInstrumentation() {
        super(
                "spring-restTemplate",
                ModuleDescription.builder()
                        .name("spring.web")
                        .supportFrom(ComparableVersion.of("5.0"))
                        .supportTo(ComparableVersion.of("5.99"))
                        .build()
        );
    }

    @Override
    public List<TypeInstrumentation> instrumentationTypes() {
        return Arrays.asList(
                new RestTemplateInstrumentation(),
                new HttpAccessorInstrumentation()
        );
    }
}
