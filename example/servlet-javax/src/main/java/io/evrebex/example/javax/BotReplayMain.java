package io.evrebex.example.javax;

import io.evrebex.agent.bootstrap.bot.HttpService;
import io.evrebex.agent.bootstrap.internal.ThreeElementPair;

/**
 * A small main that runs to its end under the agent: it asks SP for a bot-replay plan of the app's
 * recorded cases and for the first case to send, and, given an operation name, whether SP knows it.
 */
public class BotReplayMain {

    public static void main(String[] args) {
        ThreeElementPair<String, String, String> plan =
                HttpService.INSTANCE.createPlan("{\"appId\":\"" + System.getProperty("sp.app.id") + "\"}");
        String planId = plan == null ? null : plan.getFirst();
        System.out.println("plan: " + planId);
        System.out.println("preSend: " + HttpService.INSTANCE.preSend("{\"planId\":\"" + planId + "\"}"));
        if (args.length > 0) {
            System.out.println("operation: " + HttpService.INSTANCE.getOperation(System.getProperty("sp.app.id"), args[0]));
        }
    }
}
