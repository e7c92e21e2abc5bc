// Stand-in of the host platform: a multi-language text field (its value: an OrmLocaleValue).
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {
}
