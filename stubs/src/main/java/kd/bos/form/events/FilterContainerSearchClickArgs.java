// Stand-in of the host platform: a search click on a filter container (the chosen filter values).
package kd.bos.form.events;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public FilterContainerSearchClickArgs(Object source) {
        super(source);
    }

    private final Map<String, List<Map<String, List<Object>>>> filterValues = new HashMap<>();

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }
}
