/*
 * Thread factory that numbers the threads it creates.
 */
package app.events;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Names the upload pool's threads "UploadTask #n". */
public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;
    /**
     * The counter starts at 1 and is atomic because several threads may ask for new threads at
     * once.
     */
    public final AtomicInteger count = new AtomicInteger(1);

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, "UploadTask #" + count.getAndIncrement());
    }
}
