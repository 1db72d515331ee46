package io.evrebex.inst.grpc;

import com.google.auto.service.AutoService;

import io.evrebex.inst.extension.ModuleInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;

import java.util.Collections;
import java.util.List;

/**
 * gRPC Client(io.grpc.stub.ClientCalls)调用捕获.
 *
 * <p>拦 {@code futureUnaryCall} / {@code blockingUnaryCall} / {@code asyncUnaryCall} 三个 unary entry,
 * 具体见 {@link ClientCallsInstrumentation}。
 */
@AutoService(ModuleInstrumentation.class)
public class GrpcModuleInstrumentation extends ModuleInstrumentation {

    /**
     * AutoService registers this class as a service provider, and discovery needs this public
     * no-argument constructor.
     */
    public GrpcModuleInstrumentation() {
        super("grpc");
    }

    @Override
    public List<TypeInstrumentation> instrumentationTypes() {
        // One type instrumentation covers all three unary entry points.
        return Collections.singletonList(new ClientCallsInstrumentation());
    }
}
