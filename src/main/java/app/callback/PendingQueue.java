/*
 * Contract for reading pending items as a raw List and flushing them.
 */
package app.callback;

import java.util.List;

public interface PendingQueue {

    List getPending();

    void flush();
}
