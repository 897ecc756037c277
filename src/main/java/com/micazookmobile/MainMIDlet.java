/*
 * Builds the game canvas on the first start only, then runs a pacing thread that queues one frame
 * at a time on the display's serial queue. The thread waits for each frame to finish before it
 * sleeps out the rest of the 33 ms slot. Pausing and destroying are passed on to Renderer's static
 * state.
 */
package com.micazookmobile;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Renderer;

/**
 * The start: builds the game canvas once and runs the loop thread that has a frame drawn about
 * every 33 ms. Frames run through callSerially, in turn with the key events.
 */
public class MainMIDlet extends MIDlet implements Runnable {
    private static final long FRAME_MILLIS = 33;
    private static Display display;
    private Renderer renderer;
    private volatile boolean looping;
    /**
     * Runs on the event thread. Inside this anonymous class, this is the same object as frame, so
     * notify wakes the loop thread waiting on frame in run.
     */
    private final Runnable frame = new Runnable() {
        public void run() {
            renderer.advanceFrame();
            synchronized (this) {
                notify();
            }
        }
    };

    protected void startApp() {
        // startApp can be called again after pauseApp; the null check keeps the canvas and loop
        // thread from being built twice.
        if (renderer == null) {
            display = Display.getDisplay(this);
            renderer = new Renderer(this);
            display.setCurrent(renderer);
            renderer.setVisible(true);
            Renderer.setRunning(true);
            looping = true;
            new Thread(this).start();
        }
    }

    protected void pauseApp() {
        Renderer.pause();
    }

    protected void destroyApp(boolean unconditional) {
        // The loop thread sees this after its current frame and ends.
        looping = false;
        Renderer.setRunning(false);
    }

    public void run() {
        while (looping) {
            long start = System.currentTimeMillis();
            // The lock is taken before callSerially, so the frame's notify, which needs the same
            // lock, cannot run before wait has begun. The one-second timeout keeps the loop going
            // if a frame never runs.
            synchronized (frame) {
                display.callSerially(frame);
                try {
                    frame.wait(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
            // A frame that takes 20 ms leaves a 13 ms sleep; one that takes 40 ms gives -7, so the
            // thread sleeps the 1 ms minimum.
            long left = FRAME_MILLIS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(left > 1 ? left : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void close() {
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Does nothing before startApp has set display.
     */
    public static void vibrate(int millis) {
        if (display != null) {
            display.vibrate(millis);
        }
    }
}
