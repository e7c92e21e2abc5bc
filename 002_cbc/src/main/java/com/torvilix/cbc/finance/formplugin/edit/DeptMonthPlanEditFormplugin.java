/*
 * Maintains a department monthly plan. Whenever the applicant org is set or changed, company
 * climbs the org hierarchy to fill org with the first org whose property at index 30 has id 1. On
 * save and submit, the operation is cancelled when another jrx_deptplan for the same applicant org
 * has a plan date in the same calendar month.
 */
package com.torvilix.cbc.finance.formplugin.edit;

import com.torvilix.cbd.common.util.CBDUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeptMonthPlanEditFormplugin extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		if ("jrx_applyorg".equals(name)) {
			this.company();
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		String opKey = source.getOperateKey();
		if ("save".equals(opKey) || "submit".equals(opKey)) {
			SimpleDateFormat sd = CBDUtils.sdDate;
			DynamicObject applyorg = (DynamicObject) this.getModel().getValue("jrx_applyorg");
			Date plandate = (Date) this.getModel().getValue("jrx_plandate");
			if(applyorg == null || plandate == null) {
				return;
			}
			// The plan date is formatted with CBDUtils.sdDate, -01 is appended, and the result is
			// parsed back with the same format to give the range start; the range ends one month
			// later, exclusive.
			String beginStr = new StringBuilder(sd.format(plandate)).append("-01").toString();
			Date beginDate = null;
			try {
				beginDate = sd.parse(beginStr);
			} catch (ParseException e) {
				e.printStackTrace();
				this.getView().showErrorNotification("日期转换出错，请联系开发人员！");
				args.setCancel(true);
			}
			Calendar instance = Calendar.getInstance();
			instance.setTime(beginDate);
			instance.add(Calendar.MONTH, 1);
			QFilter qf=new QFilter("jrx_applyorg", "=", applyorg.getPkValue());
			qf.and(new QFilter("jrx_plandate", ">=", beginDate)).and(new QFilter("jrx_plandate", "<", instance.getTime()));
			Long id = (Long)this.getModel().getValue("id");
			// Excluding the bill's own id lets an existing plan be saved again without matching
			// itself as a duplicate.
			if(id != null) {
				qf.and(new QFilter("id","!=",id));
			}
			DynamicObject obj = BusinessDataServiceHelper.loadSingle("jrx_deptplan", "id,billno", new QFilter[] {qf});
			if(obj != null) {
				//公式：所属部门+归属期=数据库中已存在的数据，不允许重复
				this.getView().showMessage("所属部门+归属期已存在，不允许重复");
				args.setCancel(true);
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The applicant org defaults to the department on the first row of jrx_user's department
		// entries, and stays empty when the user has none.
		DynamicObject curInfo = (DynamicObject) this.getModel().getValue("jrx_user");
		DynamicObject user = BusinessDataServiceHelper.loadSingle(curInfo.getPkValue(), "bos_user");
		DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
		this.getModel().setValue("jrx_applyorg", entryentity.isEmpty() ? null : entryentity.get(0).get("dpt"));
		this.company();
	}

	// 由申请部门逐级向上查找所属公司，最多查找10层
	private void company() {
		// With no applicant org, org is left as it is.
		DynamicObject org = (DynamicObject) this.getModel().getValue("jrx_applyorg");
		if (org == null) {
			return;
		}
		// Each pass asks IOrgService for the direct superior of key under view 01, writes it to
		// org and reads it back. For a department D whose parent P does not qualify but whose
		// grandparent G does, org ends as G after two passes. A missing parent leaves org empty
		// and stops.
		Long key = (Long) org.getPkValue();
		if (!org.getDynamicObject(30).getString("id").equals("1")) {
			for (int i = 0; i < 10; i++) {
				List<Long> orgIds = new ArrayList();
				orgIds.add(key);
				IOrgService orgService = ServiceFactory.getService(IOrgService.class);
				Map<Long, Long> orgParentMap = orgService.getDirectSuperiorOrg("01", orgIds);
				this.getModel().setValue("org", orgParentMap.get(key));
				this.getView().updateView();
				DynamicObject com = (DynamicObject) this.getModel().getValue("org");
				if (com == null) {
					return;
				}
				if (com.getDynamicObject(30).getString("id").equals("1")) {
					this.getModel().setValue("org", com);
					return;
				}
				key = (Long) com.getPkValue();
			}
		} else {
			// An applicant org that already qualifies is used as org directly.
			this.getModel().setValue("org", org);
		}
	}

}
