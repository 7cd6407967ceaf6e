package com.dranenix.acmn.abs;

/**
 * A runnable that runs over and over between {@link #start()} and {@link #stop()}; the subclass
 * decides how it posts itself again.
 */
public abstract class CircleRunnable implements Runnable {
    public abstract void start();

    public abstract void stop();
}
