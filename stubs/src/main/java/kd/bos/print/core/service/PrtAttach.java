// Stand-in of the host platform: the result of a print run: its task id and the files it made.
package kd.bos.print.core.service;

import java.util.ArrayList;
import java.util.List;

public class PrtAttach {
    private String taskId;
    private final List<AttachDetail> attachDetail = new ArrayList<>();

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public List<AttachDetail> getAttachDetail() {
        return attachDetail;
    }

    public static class AttachDetail {
        private final String attachId;
        private final String filePath;

        public AttachDetail(String attachId, String filePath) {
            this.attachId = attachId;
            this.filePath = filePath;
        }

        public String getAttachId() {
            return attachId;
        }

        public String getFilePath() {
            return filePath;
        }
    }
}
