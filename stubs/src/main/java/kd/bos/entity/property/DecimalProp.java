// Stand-in of the host platform: a decimal field (see FieldProp for its place).
package kd.bos.entity.property;

public class DecimalProp extends ComboProp {
}
