// Stand-in of the host platform: an amount field (a decimal field).
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
}
