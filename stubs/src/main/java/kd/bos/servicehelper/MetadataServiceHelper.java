// Stand-in for the platform's kd.bos.servicehelper.MetadataServiceHelper: entity metadata from the host's entity store, written from this project's calls.
package kd.bos.servicehelper;

import host.EntityStore;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entityName) {
        return EntityStore.type(entityName);
    }
}
