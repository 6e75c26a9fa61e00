// Stand-in for the platform's kd.bos.servicehelper.DBServiceHelper: ids from the host's entity store, written from this project's calls.
package kd.bos.servicehelper;

import host.EntityStore;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        return EntityStore.newId();
    }
}
