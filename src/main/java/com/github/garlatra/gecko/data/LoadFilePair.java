/*
 * Holds a value produced by a Callable, loaded either on the caller's thread by getOrLoad or on
 * the common fork-join pool by tryLoadAsync. Both paths share one lock, the stage field and the
 * cached future: a FINISHED stage returns the stored element without locking, and a running
 * asynchronous load is joined rather than started again. A failed load puts the stage back to PRE
 * and rethrows wrapped in RuntimeException.
 */
package com.github.garlatra.gecko.data;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import lombok.Getter;
import lombok.Setter;

/**
 * Lazily loaded value that can be loaded either synchronously or asynchronously.
 */
@Getter
@Setter
public class LoadFilePair<T> {
    private final Object lock = new Object();
    private final Callable<T> loadFunction;

    private volatile T element;
    private volatile LoadFileStage stage;
    private volatile CompletableFuture<T> future;

    public LoadFilePair(Callable<T> loadFunction) {
        this(loadFunction, null, LoadFileStage.PRE);
    }

    public LoadFilePair(Callable<T> loadFunction, T element, LoadFileStage stage) {
        this.loadFunction = loadFunction;
        this.element = element;
        this.stage = stage;
    }

    public CompletableFuture<T> tryLoadAsync() {
        // Both load paths write element before stage, so a volatile read of FINISHED here also
        // makes the stored element visible.
        if (stage == LoadFileStage.FINISHED) return CompletableFuture.completedFuture(element);

        synchronized (lock) {
            if (future != null) return future;
            // Checked again under the lock, as a synchronous load may have finished meanwhile.
            if (stage == LoadFileStage.FINISHED) return CompletableFuture.completedFuture(element);

            stage = LoadFileStage.LOADING;
            future = CompletableFuture.supplyAsync(() -> {
                try {
                    T loaded = loadFunction.call();
                    element = loaded;
                    stage = LoadFileStage.FINISHED;
                    return loaded;
                } catch (Exception exception) {
                    stage = LoadFileStage.PRE;
                    throw new RuntimeException(exception);
                }
            });
            return future;
        }
    }

    public T getOrLoad() {
        if (stage == LoadFileStage.FINISHED) return element;

        synchronized (lock) {
            if (stage == LoadFileStage.FINISHED) return element;
            // An asynchronous load already running is waited for, not started a second time.
            if (stage == LoadFileStage.LOADING && future != null) return future.join();
            try {
                element = loadFunction.call();
                stage = LoadFileStage.FINISHED;
                return element;
            } catch (Exception exception) {
                stage = LoadFileStage.PRE;
                throw new RuntimeException(exception);
            }
        }
    }
}
