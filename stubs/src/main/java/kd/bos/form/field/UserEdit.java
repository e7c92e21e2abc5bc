// Stand-in of the host platform: the edit control of a user field.
package kd.bos.form.field;

public interface UserEdit extends BasedataEdit {

}
