package io.evrebex.example.armeria;

import com.linecorp.armeria.client.WebClient;
import com.linecorp.armeria.common.HttpResponse;
import com.linecorp.armeria.server.Server;

import io.grpc.CallOptions;
import io.grpc.ManagedChannel;
import io.grpc.MethodDescriptor;
import io.grpc.ServerServiceDefinition;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.ServerCalls;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Host application for the agent: an Armeria server. /proxy?name=X calls an upstream HTTP server
 * with the Armeria client (GET {upstream}/hello?name=X); /grpc?name=X calls the unary gRPC method
 * example.Greeter/Greet of an in-process gRPC server with its client.
 *
 * <p>java -javaagent:evrebex/target/evrebex-agent.jar -Dsp.api.url=http://127.0.0.1:8090
 * -Dsp.app.id=demo -cp example/armeria/target/classes:... io.evrebex.example.armeria.ArmeriaApp 8080
 * http://127.0.0.1:9000
 */
public class ArmeriaApp {

    static final String GRPC_SERVER = "example-greeter";

    static final MethodDescriptor<String, String> GREET = MethodDescriptor.<String, String>newBuilder()
            .setType(MethodDescriptor.MethodType.UNARY)
            .setFullMethodName("example.Greeter/Greet")
            .setRequestMarshaller(new StringMarshaller())
            .setResponseMarshaller(new StringMarshaller())
            .build();

    public static void main(String[] args) throws Exception {
        startGrpc();
        start(Integer.parseInt(args[0]), args[1]).blockUntilShutdown();
    }

    /**
     * The in-process gRPC server that /grpc calls.
     */
    public static io.grpc.Server startGrpc() throws IOException {
        ServerServiceDefinition service = ServerServiceDefinition.builder("example.Greeter")
                .addMethod(GREET, ServerCalls.asyncUnaryCall((String name, io.grpc.stub.StreamObserver<String> observer) -> {
                    observer.onNext("hello " + name);
                    observer.onCompleted();
                }))
                .build();
        return InProcessServerBuilder.forName(GRPC_SERVER).addService(service).build().start();
    }

    public static Server start(int port, String upstream) {
        WebClient client = WebClient.of(upstream);
        ManagedChannel channel = InProcessChannelBuilder.forName(GRPC_SERVER).build();
        Server server = Server.builder()
                .http(port)
                .service("/proxy", (ctx, req) -> HttpResponse.from(
                        client.get("/hello?name=" + ctx.queryParam("name")).aggregate()
                                .thenApply(answer -> HttpResponse.of("upstream said: " + answer.contentUtf8()))))
                .service("/grpc", (ctx, req) -> HttpResponse.of(
                        ClientCalls.blockingUnaryCall(channel, GREET, CallOptions.DEFAULT, ctx.queryParam("name"))))
                .build();
        server.start().join();
        return server;
    }

    static final class StringMarshaller implements MethodDescriptor.Marshaller<String> {
        @Override
        public InputStream stream(String value) {
            return new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public String parse(InputStream stream) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = stream.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
