/*
 * Wraps a Ning async-client future so its response is passed to the extractor at most once.
 * Recording happens either when a caller's get returns the response, or through a listener added
 * to the delegate at construction that fires when the request completes. Cancellation, state
 * checks and added listeners are forwarded to the delegate. The getInProgress flag and the
 * synchronized recorded flag keep these two paths from recording the same response twice.
 */
package io.evrebex.inst.httpclient.ning;

import com.ning.http.client.ListenableFuture;
import com.ning.http.client.Request;
import com.ning.http.client.listenable.AbstractListenableFuture;

import io.evrebex.agent.bootstrap.ctx.TraceTransmitter;
import io.evrebex.inst.httpclient.common.HttpClientExtractor;
import io.evrebex.inst.runtime.listener.DirectExecutor;
import io.evrebex.inst.runtime.log.LogManager;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class RecordingListenableFutureWrapper extends AbstractListenableFuture {

    private final ListenableFuture<?> delegate;

    private final HttpClientExtractor<Request, Object> extractor;

    private final TraceTransmitter transmitter;

    /**
     * Set under the lock in recordOnce before extractor.record runs, so whichever path arrives
     * first records, and a record that throws is not retried.
     */
    private volatile boolean recorded;

    /**
     * True while a caller is blocked in get; recordOnCompletion then returns and leaves the
     * recording to that get.
     */
    private volatile boolean getInProgress;

    public RecordingListenableFutureWrapper(HttpClientExtractor<Request, Object> extractor, ListenableFuture<?> delegate) {
        this.extractor = extractor;
        this.delegate = delegate;
        // Created on the thread that builds the wrapper, then opened around the extractor.record
        // call in recordOnce, which may run on a different thread.
        transmitter = TraceTransmitter.create();
        // Registered here so the response is still recorded when no caller ever calls get.
        delegate.addListener(this::recordOnCompletion, DirectExecutor.INSTANCE);
    }

    public void done() {
        runListeners();
    }

    public void abort(Throwable t) {
        runListeners();
    }

    public void touch() {

    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return delegate.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return delegate.isCancelled();
    }

    @Override
    public boolean isDone() {
        return delegate.isDone();
    }

    @Override
    public Object get() throws InterruptedException, ExecutionException {
        getInProgress = true;
        try {
            Object response = delegate.get();
            recordOnce(response);
            return response;
        } finally {
            getInProgress = false;
        }
    }

    @Override
    public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        getInProgress = true;
        try {
            Object response = delegate.get(timeout, unit);
            recordOnce(response);
            return response;
        } finally {
            getInProgress = false;
        }
    }

    @Override
    public ListenableFuture<Object> addListener(Runnable listener, Executor exec) {
        delegate.addListener(listener, exec);
        return this;
    }

    private void recordOnCompletion() {
        if (getInProgress) {
            return;
        }
        try {
            // Runs only after the delegate has completed, so the one-second bound should not make
            // it wait; a failed request surfaces as an exception, which is logged, and nothing is
            // recorded.
            recordOnce(delegate.get(1, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            // Restores the interrupt flag that throwing InterruptedException cleared.
            Thread.currentThread().interrupt();
            LogManager.warn("RecordingListenableFutureWrapper.recordOnCompletion", e);
        } catch (Exception e) {
            LogManager.warn("RecordingListenableFutureWrapper.recordOnCompletion", e);
        }
    }

    /**
     * Synchronized because get and the completion listener can reach this method from different
     * threads at the same time.
     */
    private synchronized void recordOnce(Object response) {
        if (recorded) {
            return;
        }
        recorded = true;
        try (TraceTransmitter transmit = transmitter.transmit()) {
            extractor.record(response);
        } catch (Throwable throwable) {
            LogManager.warn("RecordingListenableFutureWrapper.recordOnce", throwable);
        }
    }
}
