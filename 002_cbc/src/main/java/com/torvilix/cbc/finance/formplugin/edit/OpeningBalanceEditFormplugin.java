/*
 * Checks opening balance bills for duplicates and prefills new ones. On save or submit,
 * beforeDoOperation cancels the operation when another jrx_openingbalance bill has the same
 * management organization and a plan date in the one-month window that starts at the formatted
 * period. On creation, afterCreateNewData copies the current user's first department into
 * jrx_applyorg and rebuilds the jrx_detail entry with three fixed project rows.
 */
package com.torvilix.cbc.finance.formplugin.edit;

import com.torvilix.cbd.common.util.CBDUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 期初余额编辑监听类
 */
public class OpeningBalanceEditFormplugin extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
	}
	
	/**
	 * 重复性校验：管理组织+归属期
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		String opKey = source.getOperateKey();
		// 判断是保存或提交触发
		if ("save".equals(opKey) || "submit".equals(opKey)) {
			SimpleDateFormat sd = CBDUtils.sdDate;
			// 获取管理组织
			DynamicObject applyorg = (DynamicObject) this.getModel().getValue("org");
			// 获取归属期
			Date plandate = (Date) this.getModel().getValue("jrx_plandate");
			// Without an organization or a period the check is skipped and the save goes ahead.
			if (null == applyorg || null == plandate) {
				return;
			}
			// 组装查询日期条件
			String beginStr = sd.format(plandate) + "-01";
			Date beginDate = null;
			try {
				beginDate = sd.parse(beginStr);
			} catch (ParseException e1) {
				e1.printStackTrace();
				this.getView().showErrorNotification("\u65e5\u671f\u8f6c\u6362\u51fa\u9519\uff0c\u8bf7\u8054\u7cfb\u5f00\u53d1\u4eba\u5458\uff01");
				args.setCancel(true);
			}
			Calendar instance = Calendar.getInstance();
			instance.setTime(beginDate);
			// The window runs from beginDate up to, but not including, the same day one month
			// later; for example, 1 June to 1 July.
			instance.add(Calendar.MONTH, 1);
			QFilter qf = new QFilter("org", "=", applyorg.getPkValue());
			qf.and("jrx_plandate", ">=", beginDate).and("jrx_plandate", "<", instance.getTime());
			Long id = (Long) this.getModel().getValue("id");
			// Excluding the bill's own id lets an existing bill be saved again without matching
			// itself.
			if (null != id) {
				qf.and("id", "!=", id);
			}
			// Any match cancels the operation, whatever its bill number.
			DynamicObject obj = BusinessDataServiceHelper.loadSingle("jrx_openingbalance", "id,billno", new QFilter[] { qf });
			if (null != obj) {
				this.getView().showMessage("\u7ba1\u7406\u7ec4\u7ec7+\u5f52\u5c5e\u671f\u5df2\u5b58\u5728\uff0c\u4e0d\u5141\u8bb8\u91cd\u590d");
				args.setCancel(true);
			}
		}
	}

	/**
	 * 新建时带出申请部门并初始化明细行
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// The applying department comes from the current user's first department row, and stays
		// empty when the user has none.
		super.afterCreateNewData(e);
		DynamicObject curInfo = (DynamicObject) this.getModel().getValue("jrx_user");
		DynamicObject user = BusinessDataServiceHelper.loadSingle(curInfo.getPkValue(), "bos_user");
		DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
		this.getModel().setValue("jrx_applyorg", entryentity.isEmpty() ? null : entryentity.get(0).get("dpt"));
		// Clearing the entry first ensures it ends with exactly three detail rows, whatever it
		// held after creation.
		this.getModel().deleteEntryData("jrx_detail");
		int row = this.getModel().createNewEntryRow("jrx_detail");
		// Each row gets only its project text, and its other columns keep their defaults.
		this.getModel().setValue("jrx_project", "\u94f6\u884c\u7ed3\u4f59",row);
		
		row = this.getModel().createNewEntryRow("jrx_detail");
		this.getModel().setValue("jrx_project", "\u7968\u636e\u7ed3\u4f59",row);
		
		row = this.getModel().createNewEntryRow("jrx_detail");
		this.getModel().setValue("jrx_project", "\u4e13\u9879\u7ed3\u4f59",row);
	}
}
