// Stand-in for the host platform: an open transaction scope.
package kd.bos.db.tx;

/** The stand-in's store writes at once, so a rollback is only recorded, not undone. */
public class TXHandle implements AutoCloseable {
    private boolean rollback;
    private boolean closed;

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
