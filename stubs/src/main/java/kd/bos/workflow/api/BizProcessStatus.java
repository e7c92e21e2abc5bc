// Stand-in of the host platform: where a bill's workflow stands (current node and participants).
package kd.bos.workflow.api;

public class BizProcessStatus {
    private String currentNodeName;
    private String participantName;

    public BizProcessStatus(String currentNodeName, String participantName) {
        this.currentNodeName = currentNodeName;
        this.participantName = participantName;
    }

    public String getCurrentNodeName() {
        return currentNodeName;
    }

    public String getParticipantName() {
        return participantName;
    }
}
