/*
 * Keeps risk-list entry rows consistent while the bill is edited. A change to jrx_possibility or
 * jrx_extent makes result() recompute jrx_result for the current jrx_listofrisksent row. A change
 * to jrx_risk1 goes to risk1(), which may blank that row's dependent fields. registerListener
 * attaches beforeF7Select to the jrx_risk2 control, so that lookup only offers entries belonging
 * to the chosen jrx_risk1.
 */
package com.torvilix.cbc.sjfk.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 风险清单-表单插件
 */
public class ListofrisksEditFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
	/**
	 * resultFirst, resultSecond and resultThird are the three grade values that result() writes
	 * into jrx_result, chosen by the possibility/extent pair.
	 */
	String resultFirst = "\u6d93\ufffd\u9478\ue104\ue5d3\u95c4\ufffd";
	String resultSecond = "\u95b2\u5d88\ue6e6\u690b\u5ea8\u6ad3";
	String resultThird = "\u95b2\u5d85\u3047\u690b\u5ea8\u6ad3";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this registration beforeF7Select never runs for jrx_risk2, and its list stays
		// unfiltered.
		BasedataEdit basedataEdit = this.getView().getControl("jrx_risk2");
		basedataEdit.addBeforeF7SelectListener(this);

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		String name = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		if ("jrx_possibility".equals(name) || "jrx_extent".equals(name)) {
			this.result();
		} else if ("jrx_risk1".equals(name)) {
			// Only the first entry of the change set is passed on. risk1 itself works on the
			// entry's current row, not on a row taken from the change data.
			risk1(changeSet[0].getNewValue(), changeSet[0].getOldValue());
		}
	}

	/**
	 * 风险分类清空关联字段值
	 */
	private void risk1(Object newvalue, Object oldvalue) {
		IDataModel model = this.getModel();
		int row = model.getEntryCurrentRowIndex("jrx_listofrisksent");
		// Dependent fields are cleared only when the previous category was "Z". Switching between
		// other categories leaves them as they are.
		if ("Z".equals(oldvalue)) {
			model.setValue("jrx_risk2text", null, row);
			model.setValue("jrx_risk3", null, row);
			model.setValue("jrx_risksource", null, row);
			model.setValue("jrx_description", null, row);
			model.setValue("jrx_possibility", null, row);
			model.setValue("jrx_consequence", null, row);
			model.setValue("jrx_extent", null, row);
			model.setValue("jrx_result", null, row);
			model.setValue("jrx_stipulate", null, row);
			model.setValue("jrx_measure", null, row);
		}

	}

	/**
	 * 结果计算
	 */
	private void result() {
		IDataModel model = this.getModel();
		int row = model.getEntryCurrentRowIndex("jrx_listofrisksent");
		String possibility = (String) model.getValue("jrx_possibility", row);
		String extent = (String) model.getValue("jrx_extent", row);
		// 有一个为空时清除差异化结果值
		if (StringUtils.isEmpty(possibility) || StringUtils.isEmpty(extent)) {
			model.setValue("jrx_result", null, row);
			return;
		}

		// 按可能性与影响程度组合判定结果
		if ("A".equals(possibility) && ("A".equals(extent) || "B".equals(extent) || "C".equals(extent))) {
			model.setValue("jrx_result", resultFirst, row);
		} else if ("B".equals(possibility) && ("A".equals(extent) || "B".equals(extent))) {
			model.setValue("jrx_result", resultFirst, row);
		} else if ("C".equals(possibility) && "A".equals(extent)) {
			model.setValue("jrx_result", resultFirst, row);
		} else if ("C".equals(possibility) && "E".equals(extent)) {
			model.setValue("jrx_result", resultThird, row);
		} else if ("D".equals(possibility) && ("D".equals(extent) || "E".equals(extent))) {
			model.setValue("jrx_result", resultThird, row);
		} else if ("E".equals(possibility) && ("C".equals(extent) || "D".equals(extent) || "E".equals(extent))) {
			model.setValue("jrx_result", resultThird, row);
		} else if (!"Z".equals(possibility) && !"Z".equals(extent)) {
			model.setValue("jrx_result", resultSecond, row);
		} else {
			// Reached only when possibility or extent is "Z" and no earlier branch matched. For
			// example, A with Z ends here, because the A branch only accepts extents A to C.
			model.setValue("jrx_result", "\u93c3\ufffd", row);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String name = e.getProperty().getName();
		if (name.equals("jrx_risk2")) {
			Object risk1 = this.getModel().getValue("jrx_risk1");
			ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
			// The lookup shows only jrx_risk2 records whose jrx_risk1 equals the value currently
			// set on the model.
			formShowParameter.getListFilterParameter().setFilter(new QFilter("jrx_risk1", "=", risk1));
		}
	}
}
