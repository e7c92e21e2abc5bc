/*
 * List plugin for labor contracts that works as either a normal list or a contract-expiry reminder
 * view, depending on the custom show parameter isremind. When isremind is missing or empty, the
 * toolbar buttons are shown and the list filter is left as it is. Otherwise the buttons are
 * hidden, and setFilter recomputes jrx_isremind on every audited contract whose renewal period is
 * not C, saving each one that has an end date, and then narrows the list to the flagged rows. The
 * recompute moves the end date forward by the renewal period and measures the months left with
 * monthsBetween. It clears the flag when any contract in the employee's history has renewal period
 * C.
 */
package com.torvilix.cbc.hr.formplugin.list;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LaborcontractlistPlugin extends AbstractListPlugin{

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		e.getSource().toString();
		// A null or empty isremind shows the nine toolbar items below, and any other value hides
		// the same nine, so this has to match the test in setFilter.
		String isremind=(String) this.getView().getFormShowParameter().getCustomParam("isremind");
		//控制界面显示
		if(isremind==null||("").equals(isremind)) {
			//控制工具按钮
			this.getView().setVisible(true, new String[]{"tblnew", "tbldel", "tblsubmit", "tblcheck", "jrx_baritemap", "jrx_jrx_baritemap", "jrx_jrx_baritemap1", "tblprint", "baritemap"});
		}else {
			this.getView().setVisible(false, new String[]{"tblnew", "tbldel", "tblsubmit", "tblcheck", "jrx_baritemap", "jrx_jrx_baritemap", "jrx_jrx_baritemap1", "tblprint", "baritemap"});
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
	}

	/**
	 * @description 处理合同到期提醒
	 *
	 * @see kd.bos.list.plugin.AbstractListPlugin#setFilter(kd.bos.form.events.SetFilterEvent)
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		String isremind=(String) this.getView().getFormShowParameter().getCustomParam("isremind");
		// Same test as afterBindData: without isremind the list keeps its own filters and no
		// contract is read or written.
		if(isremind==null||("").equals(isremind)) {
			return;
		}
		//合同到期提醒
		List<QFilter> filterArrayList = e.getQFilters();
		// Only audited contracts (billstatus C) with a renewal period other than C are loaded, and
		// each one is reevaluated and saved on every filter pass, so each list refresh in reminder
		// mode writes to the database.
		QFilter qFilter = new QFilter("jrx_renewalperiod", "!=", "C");
		QFilter qFilter2 = new QFilter("billstatus", "=", "C");
		// Further down, obj.get("jrx_renewalperiod").toString() is called on each loaded contract,
		// so every loaded contract needs a renewal period value.
		DynamicObject[] laborcontractcollection = BusinessDataServiceHelper.load("jrx_laborcontract","jrx_employeecode,jrx_contractenddate,jrx_isremind,jrx_renewalperiod,billstatus", new QFilter[] {qFilter,qFilter2});
		for (DynamicObject obj : laborcontractcollection) {
			Date contractenddate = (Date) obj.get("jrx_contractenddate");
			//C为已审核
			String billstatus=obj.get("billstatus").toString();
			//查询员工，判断员工合同是否到期
			QFilter qf=new QFilter("number","=",obj.get("jrx_employeecode"));
			DynamicObjectCollection query = QueryServiceHelper.query("bos_user", "id", new QFilter[] {qf});
			// Only the first bos_user whose number equals the contract's employee code is used. With
			// no such user the contract has no history and is flagged by its end date alone.
			DynamicObject load = query.isEmpty() ? null : BusinessDataServiceHelper.loadSingle(query.get(0).get("id"), "bos_user");
			//合同分录历史记录
			DynamicObjectCollection entrybycontractlist = load == null ? new DynamicObjectCollection() : load.getDynamicObjectCollection("jrx_entrybycontract");
			// ans becomes 1 when any contract number in the employee's history resolves to a
			// contract with renewal period C, and such an employee is never flagged; numbers with
			// no matching bill are skipped.
			int ans=0;
			for (DynamicObject o:entrybycontractlist){
				String contractnumber = o.get("jrx_contractnumber").toString();
				DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle("jrx_laborcontract", "jrx_renewalperiod", new QFilter[] {new QFilter("billno","=",contractnumber)});
				if(loadSingle==null) {
					continue;
				}
				String renewperiod = loadSingle.get("jrx_renewalperiod").toString();
				//判断合同历史是否续签到不在续签
				if(("C").equals(renewperiod)){
					ans=1;
				}
			}
			if(contractenddate!=null) {
				Date cur = new Date();
				//按续签期限顺延合同到期日：A顺延3年，B顺延5年
				String renewalPeriod = obj.get("jrx_renewalperiod").toString();
				// Any period other than A or B adds no years, so the stored end date is used as
				// is; for example, an end date on the 15th of a month in year Y with period A
				// becomes the 15th of the same month in year Y+3.
				int year=0;
				if(("A").equals(renewalPeriod)) {
					year+=3;
				}else if(("B").equals(renewalPeriod)) {
					year+=5;
				}
				Calendar cal=Calendar.getInstance();
				cal.setTime(contractenddate);
				//需要增加几年就+几个
				cal.add(Calendar.YEAR,year);
				contractenddate=cal.getTime();
				// Measured from today to the shifted end date; an end date already passed gives a
				// negative count, which also satisfies months<=3, so overdue contracts are flagged
				// as well.
				int months = monthsBetween(cur, contractenddate);
				// Example: today on the 10th of month M and a shifted end date on the 20th of
				// month M+2 gives 2+1=3 months, so the contract is flagged; the 20th of month M+3
				// gives 4 months and clears the flag.
				if(months<=3&&("C").equals(billstatus)&&ans==0){
					obj.set("jrx_isremind",1);
				}else {
					obj.set("jrx_isremind",0);
				}
				// Each contract is saved on its own right after its flag is set; a contract
				// without an end date is not saved and keeps whatever flag it had.
				DynamicObject[] array = new DynamicObject[] {obj};
				SaveServiceHelper.save(array);
			}
		}
		// The list shows only rows flagged by the loop above, with the same status and
		// renewal-period conditions used for the load.
		filterArrayList.add(new QFilter("jrx_isremind", "=", 1));
		filterArrayList.add(new QFilter("billstatus","=","C"));
		filterArrayList.add(new QFilter("jrx_renewalperiod","!=","C"));
	}
	/**
	 * Takes the difference of year*12+month between the two dates, then subtracts one if d2's day
	 * of month is earlier than d1's and adds one if it is later; e.g. d1 on the 10th of M and d2
	 * on the 5th of M+2 gives 2-1=1, and d2 on the 20th gives 2+1=3. Returns -1 when either date
	 * is null.
	 */
	public static int monthsBetween(Date d1, Date d2){
		if(d2==null||d1==null){
			return -1;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(d1);
		int nMonth1 = 12 * calendar.get(Calendar.YEAR) + calendar.get(Calendar.MONTH);
		calendar.setTime(d2);
		int nMonth2 = 12 * calendar.get(Calendar.YEAR) + calendar.get(Calendar.MONTH);
		SimpleDateFormat sdf = new SimpleDateFormat("dd");
		int d1day = Integer.parseInt(sdf.format(d1));
		int d2day = Integer.parseInt(sdf.format(d2));
		if(d2day < d1day){
			nMonth2 -= 1;
		}else if(d2day > d1day){
			nMonth2 += 1;
		}
		return nMonth2 - nMonth1;
	}
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);

	}
}
