package org.test.flashtest.cropimage;

import android.graphics.BitmapFactory;

import java.util.HashSet;
import java.util.Iterator;
import java.util.WeakHashMap;

/**
 * Lets a screen stop the picture decoding of its own threads: a thread registers the options of
 * the decode it runs, and cancelling the screen's thread set asks those decodes to stop.
 */
public class DecodeManager {
    private static final DecodeManager instance = new DecodeManager();
    private final WeakHashMap<Thread, BitmapFactory.Options> decodes = new WeakHashMap<Thread, BitmapFactory.Options>();

    /** The threads that decode for one screen. */
    public static class ThreadSet implements Iterable<Thread> {
        private final HashSet<Thread> threads = new HashSet<Thread>();

        public synchronized void add(Thread thread) {
            threads.add(thread);
        }

        public synchronized void remove(Thread thread) {
            threads.remove(thread);
        }

        @Override
        public synchronized Iterator<Thread> iterator() {
            return new HashSet<Thread>(threads).iterator();
        }
    }

    public static DecodeManager getInstance() {
        return instance;
    }

    public synchronized void setDecodingOptions(Thread thread, BitmapFactory.Options options) {
        decodes.put(thread, options);
    }

    public synchronized void removeDecodingOptions(Thread thread) {
        decodes.remove(thread);
    }

    public synchronized void cancelThreadDecoding(ThreadSet threads) {
        for (Thread thread : threads) {
            BitmapFactory.Options options = decodes.get(thread);
            if (options != null) {
                options.requestCancelDecode();
            }
        }
    }
}
