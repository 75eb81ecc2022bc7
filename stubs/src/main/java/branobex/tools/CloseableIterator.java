// Stand-in for the identity-management host's API: an iterator that must be closed when done.
package branobex.tools;

import java.util.Iterator;

public interface CloseableIterator<T> extends Iterator<T> {
    void close();
}
