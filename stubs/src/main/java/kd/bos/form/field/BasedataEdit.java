// Stand-in of the host platform: the edit control of a base data field (F7).
package kd.bos.form.field;

import java.util.List;
import java.util.function.Consumer;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;

public interface BasedataEdit extends FieldEdit {

    void addBeforeF7SelectListener(BeforeF7SelectListener listener);

    void addAfterF7SelectListener(AfterF7SelectListener listener);

    void addBeforeF7ViewDetailListener(Consumer<BeforeF7ViewDetailEvent> listener);

    List<BeforeF7SelectListener> getBeforeF7SelectListeners();

    List<AfterF7SelectListener> getAfterF7SelectListeners();
}
