// Stand-in of the host platform: the links between source and target bills that conversions record (one run).
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public final class Links {
    /** One link: source bill (and the source entry row it came from, if any) -> target bill. */
    public static final class Link {
        public final String srcEntity;
        public final Object srcId;
        public final String srcEntryKey;
        public final Object srcEntryId;
        public final String tgtEntity;
        private final Object tgtId;
        private final DynamicObject target;

        Link(String srcEntity, Object srcId, String srcEntryKey, Object srcEntryId, String tgtEntity, Object tgt) {
            this.srcEntity = srcEntity;
            this.srcId = Store.key(srcId);
            this.srcEntryKey = srcEntryKey;
            this.srcEntryId = srcEntryId == null ? null : Store.key(srcEntryId);
            this.tgtEntity = tgtEntity;
            this.target = tgt instanceof DynamicObject ? (DynamicObject) tgt : null;
            this.tgtId = Store.key(tgt);
        }

        /** The target's id now (a target bill handed over as an object may get its id changed before it is saved). */
        public Object tgtId() {
            return target != null ? Store.key(target.getPkValue()) : tgtId;
        }

        @Override
        public String toString() {
            return srcEntity + "#" + srcId + (srcEntryKey != null ? "." + srcEntryKey + "#" + srcEntryId : "") + " -> " + tgtEntity + "#" + tgtId();
        }
    }

    private static final List<Link> LINKS = new ArrayList<>();

    private Links() {
    }

    public static synchronized void reset() {
        LINKS.clear();
    }

    /** Links a source bill to a target bill (its id, or the target object itself). */
    public static synchronized void add(String srcEntity, Object srcId, String tgtEntity, Object tgt) {
        add(srcEntity, srcId, null, null, tgtEntity, tgt);
    }

    public static synchronized void add(String srcEntity, Object srcId, String srcEntryKey, Object srcEntryId, String tgtEntity, Object tgt) {
        Link l = new Link(srcEntity, srcId, srcEntryKey, srcEntryId, tgtEntity, tgt);
        for (Link o : LINKS) {
            if (o.toString().equals(l.toString())) {
                return;
            }
        }
        LINKS.add(l);
    }

    /** The links whose target bill is stored (a link lives and dies with its target). */
    public static synchronized List<Link> all() {
        List<Link> out = new ArrayList<>();
        for (Link l : LINKS) {
            if (Store.get(l.tgtEntity, l.tgtId()) != null) {
                out.add(l);
            }
        }
        return out;
    }

    public static synchronized void remove(String srcEntity, Object srcId, String tgtEntity, Object tgtId) {
        Object s = Store.key(srcId);
        Object t = Store.key(tgtId);
        LINKS.removeIf(l -> l.srcEntity.equals(srcEntity) && Objects.equals(l.srcId, s) && l.tgtEntity.equals(tgtEntity) && Objects.equals(l.tgtId(), t));
    }

    /** Drops the links of a target bill (it was deleted). */
    public static synchronized void removeTarget(String tgtEntity, Object tgtId) {
        Object k = Store.key(tgtId);
        LINKS.removeIf(l -> l.tgtEntity.equals(tgtEntity) && Objects.equals(l.tgtId(), k));
    }
}
