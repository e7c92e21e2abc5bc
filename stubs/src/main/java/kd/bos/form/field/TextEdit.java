// Stand-in of the host platform: the edit control of a text field.
package kd.bos.form.field;

public interface TextEdit extends FieldEdit {

}
