// Stand-in of the host platform: the event before one row is imported (its source data), cancellable.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BeforeImportDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private Map<String, Object> sourceData;

    public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    private boolean cancel;
    private String cancelMessage;

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    private final Map<Integer, List<String>> cancelMessages = new LinkedHashMap<>();

    public void addCancelMessage(int index, int row, String message) {
        cancelMessages.computeIfAbsent(row, k -> new ArrayList<>()).add(message);
    }

    public void setCancelMessages(int index, int row, List<String> messages) {
        cancelMessages.put(row, new ArrayList<>(messages));
    }

    public Map<Integer, List<String>> getCancelMessages() {
        return cancelMessages;
    }
}
