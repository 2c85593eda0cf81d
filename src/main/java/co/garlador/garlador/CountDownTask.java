/*
 * Holds a latch and counts it down by one each time it runs, so a waiter on a count-one latch is
 * released the first time.
 */
package co.garlador.garlador;

import java.util.concurrent.CountDownLatch;

/**
 * Counts the latch down when it runs, so a waiting thread knows that work queued before it is done.
 */
class CountDownTask implements Runnable {
    private final CountDownLatch latch;

    CountDownTask(CountDownLatch latch) {
        this.latch = latch;
    }

    @Override
    public void run() {
        latch.countDown();
    }
}
