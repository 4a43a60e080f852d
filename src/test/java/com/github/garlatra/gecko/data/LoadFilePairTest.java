/*
 * Checks LoadFilePair's loading under concurrency. Each loader lambda counts its runs in an
 * AtomicInteger, and each test asserts how often it ran and what getOrLoad, tryLoadAsync and
 * getStage return. Latches hold a load open so that a second caller can arrive while it runs.
 * Polling the caller's thread state until it is WAITING or BLOCKED orders the calls without
 * guessing at timing.
 */
package com.github.garlatra.gecko.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class LoadFilePairTest {
	@Test
	public void loadsOnceForCallsFromManyThreads() throws Exception {
		AtomicInteger loads = new AtomicInteger();
		LoadFilePair<String> pair = new LoadFilePair<>(() -> {
			loads.incrementAndGet();
			// The 20 ms sleep keeps the first load running while the other seven threads call
			// getOrLoad, so a second load would show in the count.
			Thread.sleep(20);
			return "value";
		});
		List<Thread> threads = new ArrayList<>();
		List<String> results = new ArrayList<>();
		for (int i = 0; i < 8; i++) {
			Thread thread = new Thread(() -> {
				String value = pair.getOrLoad();
				// results is a plain ArrayList shared by eight threads, so each add is
				// synchronized on it.
				synchronized (results) {
					results.add(value);
				}
			});
			threads.add(thread);
			thread.start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		assertEquals(1, loads.get());
		assertEquals(8, results.size());
		// assertSame, not assertEquals: a caller must get the very instance the pair holds, not an
		// equal string.
		assertSame(pair.getElement(), results.get(0));
	}

	@Test
	public void failedLoadIsRetriedByTheNextCall() {
		AtomicInteger loads = new AtomicInteger();
		LoadFilePair<String> pair = new LoadFilePair<>(() -> {
			// Only the first run throws, so a count of 2 shows the failure was not kept as the
			// result.
			if (loads.incrementAndGet() == 1) {
				throw new IllegalStateException("first load fails");
			}
			return "value";
		});
		try {
			pair.getOrLoad();
			fail("the first load fails");
		} catch (RuntimeException expected) {
			assertEquals(LoadFileStage.PRE, pair.getStage());
		}
		assertEquals("value", pair.getOrLoad());
		assertEquals(2, loads.get());
	}

	@Test
	public void asyncCallsShareOneFuture() throws Exception {
		AtomicInteger loads = new AtomicInteger();
		CountDownLatch release = new CountDownLatch(1);
		LoadFilePair<String> pair = new LoadFilePair<>(() -> {
			// The loader waits on release, so the second tryLoadAsync and the getOrLoad thread
			// both arrive while the load is still running.
			release.await();
			return "value" + loads.incrementAndGet();
		});
		CompletableFuture<String> future = pair.tryLoadAsync();
		assertSame(future, pair.tryLoadAsync());
		// a synchronous call while the async load runs waits for it
		String[] waited = new String[1];
		Thread thread = new Thread(() -> waited[0] = pair.getOrLoad());
		thread.start();
		while (thread.getState() != Thread.State.WAITING) {
			Thread.sleep(1);
		}
		// Release only after the synchronous caller is parked, so it has certainly arrived during
		// the load.
		release.countDown();
		thread.join();
		assertEquals("value1", future.get());
		assertEquals("value1", waited[0]);
		assertEquals("value1", pair.getOrLoad());
		assertEquals(1, loads.get());

		// an async call while a synchronous load runs gets its result
		CountDownLatch releaseSync = new CountDownLatch(1);
		LoadFilePair<String> syncFirst = new LoadFilePair<>(() -> {
			releaseSync.await();
			return "value" + loads.incrementAndGet();
		});
		thread = new Thread(() -> waited[0] = syncFirst.getOrLoad());
		thread.start();
		while (thread.getState() != Thread.State.WAITING) {
			Thread.sleep(1);
		}
		CompletableFuture<?>[] async = new CompletableFuture<?>[1];
		Thread asyncCaller = new Thread(() -> async[0] = syncFirst.tryLoadAsync());
		asyncCaller.start();
		// BLOCKED means tryLoadAsync is waiting for a monitor while the synchronous load runs; the
		// expected value2 shows it got that load's result and did not start a third.
		while (asyncCaller.getState() != Thread.State.BLOCKED) {
			Thread.sleep(1);
		}
		releaseSync.countDown();
		thread.join();
		asyncCaller.join();
		assertEquals("value2", async[0].get());
		assertEquals(2, loads.get());
	}
}
