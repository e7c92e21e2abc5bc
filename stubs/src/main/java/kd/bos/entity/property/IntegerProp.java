// Stand-in of the host platform: an integer field (a decimal field, as the host's is).
package kd.bos.entity.property;

public class IntegerProp extends DecimalProp {
}
