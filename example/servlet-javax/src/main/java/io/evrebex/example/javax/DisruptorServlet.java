package io.evrebex.example.javax;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.lmax.disruptor.EventHandler;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.dsl.Disruptor;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * GET /disruptor?key=K: the request is published into a Disruptor ring buffer; the handler, on the
 * Disruptor's own thread, answers it with its thread name and the key's entry in a Caffeine
 * LoadingCache ("K" upper-cased).
 */
public class DisruptorServlet extends HttpServlet {

    private Disruptor<Job> disruptor;

    private RingBuffer<Job> ringBuffer;

    /** One ring buffer slot: the key and where the handler puts the answer. */
    static final class Job {
        String key;
        CompletableFuture<String> answer;
    }

    /** Answers a job; runs on the Disruptor's thread. */
    static final class Answerer implements EventHandler<Job> {
        private final LoadingCache<String, String> names = Caffeine.newBuilder()
                .maximumSize(100)
                .build(key -> key.toUpperCase());

        @Override
        public void onEvent(Job job, long sequence, boolean endOfBatch) {
            job.answer.complete(Thread.currentThread().getName() + " " + names.get(job.key));
        }
    }

    @Override
    public void init() {
        disruptor = new Disruptor<>(Job::new, 64, runnable -> {
            Thread thread = new Thread(runnable, "disruptor-answerer");
            thread.setDaemon(true);
            return thread;
        });
        disruptor.handleEventsWith(new Answerer());
        ringBuffer = disruptor.start();
    }

    @Override
    public void destroy() {
        disruptor.halt();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        CompletableFuture<String> answer = new CompletableFuture<>();
        ringBuffer.publishEvent((job, sequence, key, future) -> {
            job.key = key;
            job.answer = future;
        }, req.getParameter("key"), answer);
        try {
            String text = answer.get(5, TimeUnit.SECONDS);
            resp.setContentType("text/plain");
            resp.getWriter().print(text);
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }
}
