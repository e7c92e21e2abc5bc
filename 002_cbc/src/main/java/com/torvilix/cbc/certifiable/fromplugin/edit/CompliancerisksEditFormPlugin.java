/*
 * Bill plugin that sets the risk grade of each changed entry row whenever likelihood or severity
 * changes. propertyChanged stores each changed row index in changedRow and then calls result(),
 * which reads that field, so the assignment must precede each call. result() maps the two letter
 * codes to a grade through ordered rules, and the first matching rule wins.
 */
package com.torvilix.cbc.certifiable.fromplugin.edit;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/**
 * Derives the risk grade of each changed entry row from likelihood (jrx_combofield) and consequence
 * severity (jrx_severity).
 */
public class CompliancerisksEditFormPlugin extends AbstractBillPlugIn {
    String R1 = "一般风险";
    String R2 = "重要风险";
    String R3 = "重大风险";
    /**
     * Carries the row index from propertyChanged to result(). It is meaningful only during that
     * call sequence.
     */
    private int changedRow;

    /**
     * A change to either input recalculates the grade, and only for the changed rows.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        e.getChangeSet();
        if ("jrx_combofield".equals(name)) {//发生概率
            for (ChangeData cd : e.getChangeSet()) {
                changedRow = cd.getRowIndex();
                result();
            }
        }
        if ("jrx_severity".equals(name)) {//后果严重程度
            for (ChangeData cd : e.getChangeSet()) {
                changedRow = cd.getRowIndex();
                result();
            }
        }
    }

    /**
     * 计算风险等级
     */
    private void result() {
        IDataModel model = this.getModel();
        int row = changedRow;
        String combofield = (String) model.getValue("jrx_combofield", row);//发生概率
        String severity = (String) model.getValue("jrx_severity", row);//后果严重程度

        //不能为空
        if (StringUtils.isEmpty(combofield) || StringUtils.isEmpty(severity)) {
            model.setValue("jrx_riskgrade", null, row);
            return;
        }


        // Rules are checked in order. For example, likelihood "C" with severity "A" hits the third
        // rule and yields R1. "C" with "B" matches no listed pair and falls through to R2.
        if ("A".equals(combofield) && ("A".equals(severity) || "B".equals(severity) || "C".equals(severity))) {
            model.setValue("jrx_riskgrade", R1, row);
            return;
        }

        if ("B".equals(combofield) && ("A".equals(severity) || "B".equals(severity))) {
            model.setValue("jrx_riskgrade", R1, row);
            return;
        }

        if ("C".equals(combofield) && ("A".equals(severity))) {
            model.setValue("jrx_riskgrade", R1, row);
            return;
        }

        if ("C".equals(combofield) && ("E".equals(severity))) {
            model.setValue("jrx_riskgrade", R3, row);
            return;
        }

        if ("D".equals(combofield) && ("D".equals(severity) || "E".equals(severity))) {
            model.setValue("jrx_riskgrade", R3, row);
            return;
        }


        if ("E".equals(combofield) && ("C".equals(severity) || "D".equals(severity) || "E".equals(severity))) {
            model.setValue("jrx_riskgrade", R3, row);
            return;
        }


        // None of the letter rules above accepts "Z" in either field, so any "Z" yields "无".
        if("Z".equals(combofield) || "Z".equals(severity)){
            model.setValue("jrx_riskgrade", "无", row);
            return;
        }

        // Every remaining pair is graded R2, such as "B" with "C" or "D" with "A".
        model.setValue("jrx_riskgrade", R2, row);
    }

}
