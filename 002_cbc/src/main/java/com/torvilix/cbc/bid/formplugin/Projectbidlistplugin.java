/*
 * Acts on operations in the bid list once they have finished. "checkon" and "down" read the
 * focused row, load its jrx_bidding record and use its jrx_project value to find a related bill:
 * the jrx_projectinfo with that number, or the jrx_capproval with that jrx_pnum. "relevance" opens
 * a jrx_authorizecommission form for each selected row. The toolbar item jrx_baritemap2 opens the
 * jrx_certification list in a 1200 by 600 modal.
 */
package com.torvilix.cbc.bid.formplugin;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class Projectbidlistplugin extends AbstractListPlugin {
	@Override
	public void filterColumnSetFilter(SetFilterEvent args) {
		super.filterColumnSetFilter(args);


	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);

		String key = e.getOperateKey();
		if (key.equals("checkon")){
			Donothing source = (Donothing) e.getSource();
			// Only the row with focus counts here, not the full selection.
			ListSelectedRow listFocusRow = source.getListFocusRow();
			Object primaryKeyValue = listFocusRow.getPrimaryKeyValue();
			DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "jrx_bidding");
			String prono = loadSingle.getString("jrx_project");
			QFilter filter = new QFilter("number", "=", prono);
			// Only "number" is loaded, since this step needs just the bill's primary key.
			DynamicObject[] load = BusinessDataServiceHelper.load("jrx_projectinfo","number",filter.toArray());
			// When no project has that number nothing opens; with several matches the first one
			// opens.
			if (load.length>0){
				Object infokey = load[0].getPkValue();
				BillShowParameter showparameter = new BillShowParameter();
				showparameter.setPkId(infokey);
				showparameter.setFormId("jrx_projectinfo");
				showparameter.getOpenStyle().setShowType(ShowType.Modal);
				// The key goes to the bill as its pkId and also as the custom parameter "id" for
				// the opened form's own plugins.
				showparameter.setCustomParam("id",infokey);
				this.getView().showForm(showparameter);
			}
		}else if (key.equals("down")){
			Donothing source = (Donothing) e.getSource();
			ListSelectedRow listFocusRow = source.getListFocusRow();
			Object primaryKeyValue = listFocusRow.getPrimaryKeyValue();
			DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "jrx_bidding");
			String prono = loadSingle.getString("jrx_project");
			// The approval bill is linked through its jrx_pnum field rather than its number.
			QFilter filter = new QFilter("jrx_pnum", "=", prono);
			DynamicObject[] load = BusinessDataServiceHelper.load("jrx_capproval","jrx_pnum",filter.toArray());
			if (load.length>0){
				Object capPK= load[0].getPkValue();
				BillShowParameter billShowParameter = new BillShowParameter();
				billShowParameter.setPkId(capPK);
				billShowParameter.setFormId("jrx_capproval");
				billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				billShowParameter.setCustomParam("id",capPK);
				this.getView().showForm(billShowParameter);
			}
		}else if (key.equals("relevance")){
			Donothing source = (Donothing) e.getSource();
			ListSelectedRowCollection listSelectedData = source.getListSelectedData();
			// Each selected row opens its own modal, handed the row's id as its custom parameter "id".
			for (ListSelectedRow listSelectedRow : listSelectedData) {
				FormShowParameter showParameter = new FormShowParameter();
				showParameter.setFormId("jrx_authorizecommission");
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				String id = listSelectedRow.getPrimaryKeyValue().toString();
				showParameter.setCustomParam("id",id);
				this.getView().showForm(showParameter);
			}
		}

	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		if (key.equals("jrx_baritemap2")){
			ListShowParameter billShowParameter = new ListShowParameter();
			//设置打开方式
			billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			//设置打开的单据页面id
			billShowParameter.setBillFormId("jrx_certification");
			StyleCss inlineStyleCss = new StyleCss();
			// Height and width are passed as strings without units.
			inlineStyleCss.setHeight("600");
			inlineStyleCss.setWidth("1200");
			billShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
			//显示单据
			this.getView().showForm(billShowParameter);

		}
	}
}
