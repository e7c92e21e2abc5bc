// Stand-in of the host platform: a drop-down field with its items (value, caption) (see FieldProp for its place).
package kd.bos.entity.property;

public class ComboProp extends BooleanProp {
}
