// Stand-in for the platform's kd.bos.db.splittingread.ThreadReadWriteContext: a read-routing scope, nothing to route in memory, written from this project's calls.
package kd.bos.db.splittingread;

public class ThreadReadWriteContext implements AutoCloseable {

    @Override
    public void close() {
    }
}
