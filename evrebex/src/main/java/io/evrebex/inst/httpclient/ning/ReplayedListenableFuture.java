package io.evrebex.inst.httpclient.ning;

import com.ning.http.client.listenable.AbstractListenableFuture;

import java.util.concurrent.TimeUnit;

/**
 * A future already done with the replayed value.
 */
public class ReplayedListenableFuture extends AbstractListenableFuture<Object> {
    private final Object value;

    public ReplayedListenableFuture(Object value) {
        this.value = value;
    }

    public void done() {
        runListeners();
    }

    public void abort(Throwable t) {
    }

    public void touch() {
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public Object get() {
        return value;
    }

    @Override
    public Object get(long timeout, TimeUnit unit) {
        return value;
    }
}
