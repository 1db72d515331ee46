package io.evrebex.example.sofa;

import com.alipay.sofa.rpc.config.ConsumerConfig;
import com.alipay.sofa.rpc.config.ProviderConfig;
import com.alipay.sofa.rpc.config.ServerConfig;

/**
 * Host application for the agent: two SOFA RPC providers over bolt on 127.0.0.1 in one JVM.
 * FrontService (the entry) calls BackService through a consumer with a direct URL; no registry.
 *
 * <p>java -javaagent:evrebex/target/evrebex-agent.jar -Dsp.api.url=http://127.0.0.1:8090
 * -Dsp.app.id=demo
 * -cp example/sofa/target/classes:... io.evrebex.example.sofa.SofaApp 12200 12201
 */
public class SofaApp {

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        Thread.currentThread().join();
    }

    /**
     * Starts BackService on backPort and FrontService on frontPort; returns BackService's server.
     */
    public static ServerConfig start(int frontPort, int backPort) {
        ServerConfig backServer = new ServerConfig().setProtocol("bolt").setHost("127.0.0.1").setPort(backPort);
        new ProviderConfig<BackService>()
                .setInterfaceId(BackService.class.getName())
                .setRef(name -> "back says hello " + name)
                .setServer(backServer)
                .setRegister(false)
                .export();

        BackService back = consumer(BackService.class, backPort).refer();
        new ProviderConfig<FrontService>()
                .setInterfaceId(FrontService.class.getName())
                .setRef(name -> "front got: " + back.hello(name))
                .setServer(new ServerConfig().setProtocol("bolt").setHost("127.0.0.1").setPort(frontPort))
                .setRegister(false)
                .export();
        return backServer;
    }

    public static <T> ConsumerConfig<T> consumer(Class<T> type, int port) {
        return new ConsumerConfig<T>()
                .setInterfaceId(type.getName())
                .setProtocol("bolt")
                .setDirectUrl("bolt://127.0.0.1:" + port)
                .setRegister(false);
    }
}
