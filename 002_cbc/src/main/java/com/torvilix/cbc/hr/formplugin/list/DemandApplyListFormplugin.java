package com.torvilix.cbc.hr.formplugin.list;

import java.util.EventObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DemandApplyListFormplugin extends AbstractListPlugin{
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// This runs on every list bind. Any application in status A still marked as pushed loses
		// its detail rows and has its push flag reset, so it can be pushed again later.
		QFilter qFilter = new QFilter("billstatus","=","A");
		qFilter.and("jrx_ispush","=",1);
		DynamicObject[] load = BusinessDataServiceHelper.load("jrx_demandapply","id,billno,jrx_ispush", new QFilter[] { qFilter });
        for(DynamicObject obj: load) {
        	// Detail rows are matched by bill-number prefix, which relies on the "billno-index"
        	// numbering used when pushing.
        	QFilter qFilter2 = new QFilter("billno","like",obj.get("billno").toString() + "%");
        	DeleteServiceHelper.delete("jrx_demanddetail",new QFilter[]{qFilter2});
        	obj.set("jrx_ispush", 0);
        	SaveServiceHelper.saveOperate("save", "jrx_demandapply", new DynamicObject[] {obj}, OperateOption.create());
		}
	}
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate source = (FormOperate) args.getSource();
		String operateKey = source.getOperateKey();	
		if("demanddetails".equals(operateKey)) {
			ListSelectedRowCollection selectedRows = getSelectedRows();
			Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
			for (Object str : primaryKeyValues) {
				DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(str, "jrx_demandapply");
				String billstatus = loadSingle.get("billstatus").toString();
				int jrx_ispush = (Integer) loadSingle.get("jrx_ispush");
				// Only status C applications not yet pushed produce detail rows; the jrx_ispush
				// flag keeps a second push from duplicating them.
				if("C".equals(billstatus)  &&  jrx_ispush != 1) {
					String string = loadSingle.get("billno").toString();
					loadSingle.set("jrx_ispush", 1);
					DynamicObjectCollection dynamicObjectCollection = loadSingle.getDynamicObjectCollection("jrx_entry");
					
					// Details are numbered in entry order starting at 1. For example, application
					// X gets and so on.
					int index = 1;
					for(DynamicObject obj : dynamicObjectCollection) {
						DynamicObject demanddetail = BusinessDataServiceHelper.newDynamicObject("jrx_demanddetail");
						demanddetail.set("billno", string + "-" + index);
						index ++;
						demanddetail.set("jrx_recruitmentstatus", "A");
						demanddetail.set("jrx_positionname", obj.get("jrx_postname"));
						demanddetail.set("jrx_personcount", obj.get("jrx_personcount"));
						demanddetail.set("jrx_section", obj.get("jrx_section"));
						demanddetail.set("jrx_arrivaltimes", obj.get("jrx_arrivaltimes"));
						demanddetail.set("jrx_qualification", obj.get("jrx_qualification"));
						demanddetail.set("jrx_jobresponsibilities", obj.get("jrx_jobresponsibilities"));
						demanddetail.set("jrx_remarks", obj.get("jrx_remark"));
						demanddetail.set("org",  "100000");
				        SaveServiceHelper.saveOperate("save", "jrx_demanddetail", new DynamicObject[] {demanddetail}, OperateOption.create());

					}
			        // The application, with its push flag set, is saved only after all of its
			        // detail rows.
			        SaveServiceHelper.saveOperate("save", "jrx_demandapply", new DynamicObject[] {loadSingle}, OperateOption.create());

				}
			}
			// The message is shown whether or not any application was pushed.
			this.getView().showMessage("\u93ae\u3129\ufffd\u590b\u5ae8\u9428\u52eb\u5d1f\u93b9\ue1bc\u51e1\u7f01\u5fd5\u6553\u93b4\u612a\u7c21\u93b7\u6d9c\u4ed2\u95c7\ufffd\u59f9\u509b\u69d1\u7f01\u55d7\u5d1f\u951b\u4f8a\u7d12\u951b\ufffd");
			return;
		}	
	}
}
