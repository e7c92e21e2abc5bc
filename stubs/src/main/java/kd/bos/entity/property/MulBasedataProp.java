// Stand-in of the host platform: a multi-select base data field (its value: rows, each holding one referenced object).
package kd.bos.entity.property;

public class MulBasedataProp extends BasedataProp {
}
