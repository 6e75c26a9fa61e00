// Stand-in for the platform's kd.bos.db.tx.TXHandle: a transaction scope, nothing to commit in memory, written from this project's calls.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    @Override
    public void close() {
    }
}
