// Stand-in of the host platform: builds the address of a task's approval page.
package kd.bos.workflow.engine.msg;

public final class MessageServiceUtil {
    private MessageServiceUtil() {
    }

    public static String buildWebPageForTaskUrl(String pcFormId, String mobileFormId, Long taskId, String type,
            String businessKey, boolean mobile, String appId, String extra) {
        StringBuilder sb = new StringBuilder("/index.html?formId=").append(mobile ? mobileFormId : pcFormId)
                .append("&taskId=").append(taskId).append("&type=").append(type)
                .append("&businessKey=").append(businessKey);
        if (appId != null) {
            sb.append("&appId=").append(appId);
        }
        return sb.toString();
    }
}
