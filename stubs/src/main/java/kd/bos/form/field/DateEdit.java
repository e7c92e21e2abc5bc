// Stand-in of the host platform: the edit control of a date field.
package kd.bos.form.field;

public interface DateEdit extends FieldEdit {

}
