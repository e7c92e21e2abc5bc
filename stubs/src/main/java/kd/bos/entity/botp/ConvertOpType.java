// Stand-in of the host platform: how a conversion was started (push from the source, draw into the target).
package kd.bos.entity.botp;

public enum ConvertOpType {
    Push, Draw
}
