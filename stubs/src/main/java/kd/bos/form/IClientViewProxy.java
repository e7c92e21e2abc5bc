// Stand-in of the host platform: the channel of a form to its client (control property updates).
package kd.bos.form;

public interface IClientViewProxy {
    void setFieldProperty(String key, String property, Object value);

    void setEntryProperty(String key, String property, Object value);
}
