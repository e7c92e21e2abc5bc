// Stand-in of the host platform: the event where a form adds controls of its own.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LoadCustomControlMetasArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public LoadCustomControlMetasArgs(Object source) {
        super(source);
    }

    private final List<Map<String, Object>> items = new ArrayList<>();

    public List<Map<String, Object>> getItems() {
        return items;
    }
}
