// Stand-in of the host platform: the numbering rule of an entity: a prefix and a zero-padded counter of a given length.
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private String bizObjectId;
    private String prefix;
    private int length;

    public CodeRuleInfo(String bizObjectId, String prefix, int length) {
        this.bizObjectId = bizObjectId;
        this.prefix = prefix;
        this.length = length;
    }

    public String getBizObjectId() {
        return bizObjectId;
    }

    public String getPrefix() {
        return prefix;
    }

    public int getLength() {
        return length;
    }

    public String format(long serial) {
        return prefix + (length <= 0 ? String.valueOf(serial) : String.format("%0" + length + "d", serial));
    }

    @Override
    public String toString() {
        return "CodeRuleInfo(" + bizObjectId + ", " + prefix + ", " + length + ")";
    }
}
