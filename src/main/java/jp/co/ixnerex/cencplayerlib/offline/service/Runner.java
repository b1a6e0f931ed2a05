/*
 * Base for tasks whose run brackets execute with a shared counter, runningCount, incremented
 * before and decremented after, under one lock.
 */
package jp.co.ixnerex.cencplayerlib.offline.service;

public abstract class Runner implements Runnable {

    public static volatile int runningCount = 0;
    public static final Object lock = new Object();

    public abstract void execute();

    @Override
    public void run() {
        synchronized (lock) {
            runningCount++;
        }
        execute();
        synchronized (lock) {
            runningCount--;
        }
    }
}
