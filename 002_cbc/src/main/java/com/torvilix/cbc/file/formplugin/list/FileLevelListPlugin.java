/*
 * Opens a modal jrx_setperson form for the one selected file level after the setperson list
 * operation runs, passing that row's primary key as the eid custom parameter. When the form
 * closes, closedCallBack shows a success notice only if the form returned the text ok; a null or
 * any other return value shows nothing.
 */
package com.torvilix.cbc.file.formplugin.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

public class FileLevelListPlugin extends AbstractListPlugin {
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormOperate source = (FormOperate)args.getSource();
		String operateKey = source.getOperateKey();
		if("setperson".equals(operateKey)) {
			BillList li=(BillList)this.getControl("billlistap");
			ListSelectedRowCollection selectedRows = li.getSelectedRows();
			Object[] primaryKeyValues=selectedRows.getPrimaryKeyValues();
			// The pop-up takes a single file level id, so every selection other than exactly one row,
			// including none, is rejected.
			if(primaryKeyValues.length!=1) {
				getView().showErrorNotification("只能操作一条数据");
			} else {
				FormShowParameter param=new FormShowParameter();
				param.getOpenStyle().setShowType(ShowType.Modal);// 表单的打开方式
				param.setFormId("jrx_setperson");
				param.setCustomParam("eid", primaryKeyValues[0].toString());
				// The operation key is used as the action id, which is what closedCallBack matches
				// against "setperson" to tell this pop-up's return apart from others.
				CloseCallBack closeCallBack = new CloseCallBack(this,operateKey); //创建回调
				//将回调函数绑定到弹框里面去
				param.setCloseCallBack(closeCallBack);// 回调
				this.getView().showForm(param);
			}
		}
	}
	@Override  
    public void closedCallBack(ClosedCallBackEvent event) {  
		super.closedCallBack(event);
		String actionId = event.getActionId();
		Object returnData = event.getReturnData();
		if("setperson".equals(actionId)) {
			if(returnData!=null&&"ok".equals(returnData.toString())) {
				getView().showSuccessNotification("设置成功");
			}
    	}  
	}
	
}
