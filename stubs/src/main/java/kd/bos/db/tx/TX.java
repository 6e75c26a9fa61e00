// Stand-in for the platform's kd.bos.db.tx.TX: transaction scopes, written from this project's calls.
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
