// Stand-in of the host platform: a text field (the first of the field classes' line of descent, see FieldProp).
package kd.bos.entity.property;

public class TextProp extends FieldProp {
}
