// Stand-in of the host platform: names of the operation options the host reads.
package kd.bos.entity.operate;

public class OperateOptionConst {
    public static final String STRICTVALIDATION = "strictvalidation";
}
