// Stand-in of the host platform: a check box field (see FieldProp for its place).
package kd.bos.entity.property;

public class BooleanProp extends DateProp {
}
