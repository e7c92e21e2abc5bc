// Stand-in of the host platform: the bill status field; its items are the statuses A, B, C unless "$meta" names others (see FieldProp for its place).
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

public class BillStatusProp extends AmountProp {
    private List<StatusItemPro> statusItems = new ArrayList<>();

    public BillStatusProp() {
        statusItems.add(new StatusItemPro("A", "暂存"));
        statusItems.add(new StatusItemPro("B", "已提交"));
        statusItems.add(new StatusItemPro("C", "已审核"));
    }

    public List<StatusItemPro> getStatusItems() {
        return statusItems;
    }

    public void setStatusItems(List<StatusItemPro> statusItems) {
        this.statusItems = statusItems;
    }

    public static class StatusItemPro {
        private final String statusKey;
        private final String statusName;

        public StatusItemPro(String statusKey, String statusName) {
            this.statusKey = statusKey;
            this.statusName = statusName;
        }

        public String getStatusKey() {
            return statusKey;
        }

        public String getStatusName() {
            return statusName;
        }
    }
}
