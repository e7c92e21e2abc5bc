// Stand-in of the host platform: entity metadata; the type of an entity lists the fields its stored objects (and "$meta" rows) have.
package kd.bos.entity;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entity) {
        return new BillEntityType(entity);
    }
}
