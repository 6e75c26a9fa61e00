// Stand-in for the platform's kd.bos.entity.EntityMetadataCache: entity metadata from the host's entity store, written from this project's calls.
package kd.bos.entity;

import host.EntityStore;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return EntityStore.type(entityName);
    }
}
