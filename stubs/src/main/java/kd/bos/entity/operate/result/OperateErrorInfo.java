// Stand-in of the host platform: an error, warning or message an operation or validator reported for an object.
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {
    public static final String ERROR = "Error";
    public static final String WARNING = "Warning";
    public static final String FATAL = "FatalError";

    private String message;
    private Object pkValue;
    private String level = ERROR;
    private String title;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String level, String message, Object pkValue) {
        this.level = level;
        this.message = message;
        this.pkValue = pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    @Override
    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return message;
    }
}
