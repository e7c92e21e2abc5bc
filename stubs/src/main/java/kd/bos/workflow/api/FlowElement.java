// Stand-in of the host platform: the flow chart element (node) a workflow execution stands on.
package kd.bos.workflow.api;

public class FlowElement {
    private final String number;
    private final String name;

    public FlowElement(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
