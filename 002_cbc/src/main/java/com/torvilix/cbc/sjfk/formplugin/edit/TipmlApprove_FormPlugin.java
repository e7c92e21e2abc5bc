/*
 * Prepares the approval form. A new record gets one jrx_productentry row per enabled
 * jrx_baseproduct. Each change to the multi-select jrx_caaperpintegrate rewrites
 * jrx_integrationcount as the display names of the chosen options.
 */
package com.torvilix.cbc.sjfk.formplugin.edit;

import com.alibaba.druid.util.StringUtils;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MulComboProp;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TipmlApprove_FormPlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		//初始化产品表体数据项
		QFilter qf =new QFilter("enable","=",true);
		DynamicObject[] load = BusinessDataServiceHelper.load("jrx_baseproduct","id,name",qf.toArray());
		for(DynamicObject obj:load) {
			// Rows are appended in the order the load returns the products, and each row stores
			// only the product's primary key.
			int createNewEntryRow = this.getModel().createNewEntryRow("jrx_productentry");
			this.getModel().setValue("jrx_baseproductname", obj.getPkValue(), createNewEntryRow);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		if ("jrx_caaperpintegrate".equals(name)) {
			MulComboEdit caaperpintegrate = (MulComboEdit) this.getControl("jrx_caaperpintegrate");
			MulComboProp property = (MulComboProp) caaperpintegrate.getProperty();
			List<ValueMapItem> comboItems = property.getComboItems();
			String perpintegrate = (String) this.getModel().getValue("jrx_caaperpintegrate");
			if (!StringUtils.isEmpty(perpintegrate)) {
				Map<String, Object> map = new HashMap<>();
				StringBuilder names = new StringBuilder();
				// The stored multi-select value may begin or end with commas or spaces. Stripping
				// them keeps empty keys out of the split, so ",A,C," becomes "A,C".
				String exp = "(^[, ]+)|([, ]+$)";
				String replaceAll = perpintegrate.replaceAll(exp, "");
				String[] split = replaceAll.split(",");
				for (String sp : split) {
					map.put(sp, sp);
				}
				// Names follow the order of the combo items, not the selection order, and each
				// gets a trailing ";". Selecting A and C gives "NameA;NameC;". An empty value
				// skips this block, and jrx_integrationcount keeps its old text.
				for (ValueMapItem co : comboItems) {
					if (map.containsKey(co.getValue())) {
						names.append(co.getName() + ";");
					}
				}
				this.getModel().setValue("jrx_integrationcount", names.toString());
			}
		}
	}

}
