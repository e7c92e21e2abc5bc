// Stand-in of the host platform: a label control.
package kd.bos.form.control;

public interface Label {

    String getKey();

    void setText(String text);

    String getText();

    void addClickListener(kd.bos.form.control.events.ClickListener listener);
}
