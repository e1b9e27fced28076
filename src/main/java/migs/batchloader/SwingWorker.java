package migs.batchloader;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on a thread of its own; when it returns, finished() runs
 * on the Swing event dispatch thread.
 *
 **/
public abstract class SwingWorker {

    /** The work to do, off the event dispatch thread. */
    public abstract Object construct();

    /** Called on the event dispatch thread once construct() has returned. */
    public void finished() {
    }

    /** The value construct() returned, waiting for it if it is still running. */
    public synchronized Object get() {
        while (!done) {
            try {
                wait();
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return value;
    }

    /** Start the worker thread. */
    public void start() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                setValue(construct());
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() { finished(); }
                });
            }
        });
        thread.start();
    }

    private synchronized void setValue(Object newValue) {
        value = newValue;
        done = true;
        notifyAll();
    }

    private Object value;
    private boolean done = false;
}
