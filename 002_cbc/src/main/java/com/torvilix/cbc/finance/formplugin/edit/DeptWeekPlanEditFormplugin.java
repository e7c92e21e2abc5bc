/*
 * Drives the department week/month plan form: changing the department, period or week rebuilds the
 * income and expenditure entries, and save or submit is cancelled when another plan already has
 * the same department, week and month. execWeekChange clears both entries and then, unless a key
 * is missing or the week is "A", runs two SQL queries over approved monthly plans of the same
 * department in that month and fills one locked row per group. company() then walks up the
 * organization tree from the department to fill the org field. afterCreateNewData takes the
 * department from the current user before calling company().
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

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 周/月度计划单编辑监听类
 */
public class DeptWeekPlanEditFormplugin extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		// 判断是否是 归属周/归属期/申请部门
		if ("jrx_planweeks".equals(name) || "jrx_applyorg".equals(name) || "jrx_plandate".equals(name)) {
			// 周度计划 进行处理
			execWeekChange(e);
			//所属公司
			company();
		}
		boolean isApplyOrg = "jrx_applyorg".equals(name);
		if (isApplyOrg) {
		}
		super.propertyChanged(e);
	}

	/**
	 * 重复性校验：归属部门+归属期+计划周
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		String opKey = source.getOperateKey();
		// 判断是保存或提交触发
		if ("save".equals(opKey) || "submit".equals(opKey)) {
			SimpleDateFormat sd = CBDUtils.sdDate;
			// 获取申请部门
			DynamicObject applyorg = (DynamicObject) this.getModel().getValue("jrx_applyorg");
			// 获取归属期
			Date plandate = (Date) this.getModel().getValue("jrx_plandate");
			// 获取归属周
			String planWeek = (String) this.getModel().getValue("jrx_planweeks");
			// If any of the three keys is missing, the check is skipped and the operation is not
			// cancelled here.
			if (null == applyorg || null == plandate || null == planWeek) {
				return;
			}
			// 组装查询日期条件
			String beginStr = sd.format(plandate) + "-01";
			// beginDate comes from re-parsing the formatted period plus "-01" with the same
			// formatter, and the month window starts at that date.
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
			// Worked range: a beginDate of 1 March gives an exclusive upper bound of 1 April, so
			// the filter below covers one month from beginDate.
			instance.add(Calendar.MONTH, 1);
			QFilter qf = new QFilter("jrx_applyorg", "=", applyorg.getPkValue());
			qf.and("jrx_planweeks", "=", planWeek);
			qf.and("jrx_plandate", ">=", beginDate).and("jrx_plandate", "<", instance.getTime());
			Long id = (Long) this.getModel().getValue("id");
			// Excluding the bill's own id keeps a re-save of an existing plan from matching
			// itself; when id is null the filter covers every plan.
			if (null != id) {
				qf.and("id", "!=", id);
			}
			// Only existence matters: any plan that matches department, week and month window
			// cancels the operation, and the loaded id and billno are not used further.
			DynamicObject obj = BusinessDataServiceHelper.loadSingle("jrx_deptplan", "id,billno", new QFilter[] { qf });
			if (null != obj) {
				this.getView().showMessage("\u5f52\u5c5e\u90e8\u95e8+\u5f52\u5c5e\u671f+\u8ba1\u5212\u5468\u5df2\u5b58\u5728\uff0c\u4e0d\u5141\u8bb8\u91cd\u590d");
				args.setCancel(true);
			}
		}
	}

	/**
	 * 归属周处理
	 * 
	 * @param e
	 */
	private void execWeekChange(PropertyChangedArgs e) {
		// 清空收入计划和支出计划
		this.getModel().deleteEntryData("jrx_incomeplan");
		// Both entries are cleared before the key checks, so a change that empties the department
		// or period, or selects week "A", still leaves empty income and expenditure entries.
		this.getModel().deleteEntryData("jrx_expenditureplan");
		// 日期转换对象
		SimpleDateFormat sd = CBDUtils.sdDate;
		// 获取申请部门
		DynamicObject dept = (DynamicObject) this.getModel().getValue("jrx_applyorg");
		// 获取归属期
		Date planDate = (Date) this.getModel().getValue("jrx_plandate");
		// 获取归属周
		String week = (String) this.getModel().getValue("jrx_planweeks");
		if (null == dept || null == planDate || "A".equals(week)) { // 部门信息不完整或者为月度，退出
			return;
		}
		MainEntityType targetEntityType = MetadataServiceHelper.getDataEntityType("jrx_deptplan");
		// The route key of the jrx_deptplan entity picks the database that both raw queries run
		// against.
		DBRoute dbRoute = new DBRoute(targetEntityType.getDBRouteKey());
		List<String> params = new ArrayList<>();
		// 获取日期
		String planDateStr = sd.format(planDate);
		// The suffixed text goes to CONVERT style 23, which reads yyyy-mm-dd text, and DATEADD
		// adds one month to it, so each query covers plans from that day up to, but not including,
		// one month later.
		planDateStr = planDateStr + "-01";
		// Parameter order must match the three placeholders: the department id, then the same date
		// twice, once for the lower bound and once for the DATEADD upper bound.
		params.add(dept.getString("id")); // 组织主键
		params.add(planDateStr);
		params.add(planDateStr);
		StringBuilder sql = new StringBuilder();
		// 查询同部门同月已审核月度计划的各周金额
		sql.append(" Select pe.fk_jrx_contractno,pe.fk_jrx_feedbacksort, \r\n");
		sql.append(
				" max(pe.fk_jrx_firstweek) as firstweek,max(pe.fk_jrx_secondweek) as secondweek,\r\n ");
		sql.append(
				" max(pe.fk_jrx_thirdweek) as thirdweek, max(pe.fk_jrx_fourthweek) as fourthweek,max(pe.fk_jrx_fifthweek) as fifthweek \r\n");
		sql.append(" from tk_jrx_deptplan dp inner join tk_jrx_incomeplan pe on dp.fid = pe.fid \r\n");
		sql.append(" where dp.fbillstatus = 'C' and dp.fk_jrx_plansort = 'A' and dp.fk_jrx_applyorg = ? \r\n");
		sql.append(" and dp.fk_jrx_plandate >= convert(DATETIME,?,23) \r\n");
		sql.append(" and dp.fk_jrx_plandate < DATEADD(mm,1,convert(DATETIME,?,23)) \r\n");
		// Grouping by contract and feedback sort gives one row per pair; MAX keeps the largest
		// amount per week across all matching plans, so amounts from several plans are not summed.
		sql.append(" group by pe.fk_jrx_contractno,pe.fk_jrx_feedbacksort ");
		// The DataSet is closed only after the loop has read every row.
		DataSet resultSet = DB.queryDataSet(this.getClass().getName(), dbRoute, sql.toString(), params.toArray());
		for (Row data : resultSet) {
			// Each group becomes a new income row, and its contract and feedback sort are locked
			// below so that only the week amounts stay editable.
			int row = this.getModel().createNewEntryRow("jrx_incomeplan");
			this.getModel().setValue("jrx_contractno", data.getLong("fk_jrx_contractno"), row);
			this.getModel().setValue("jrx_feedbacksort", data.getLong("fk_jrx_feedbacksort"), row);
			// The week code sets how many leading week columns are copied: B copies the first, C
			// the first two, D the first three and E the first four. The fifth-week column is
			// never copied, and any other code copies none.
			switch (week) {
			case "B":
				this.getModel().setValue("jrx_firstweek", data.getBigDecimal("firstweek"), row);
				break;
			case "C":
				this.getModel().setValue("jrx_firstweek", data.getBigDecimal("firstweek"), row);
				this.getModel().setValue("jrx_secondweek", data.getBigDecimal("secondweek"), row);
				break;
			case "D":
				this.getModel().setValue("jrx_firstweek", data.getBigDecimal("firstweek"), row);
				this.getModel().setValue("jrx_secondweek", data.getBigDecimal("secondweek"), row);
				this.getModel().setValue("jrx_thirdweek", data.getBigDecimal("thirdweek"), row);
				break;
			case "E":
				this.getModel().setValue("jrx_firstweek", data.getBigDecimal("firstweek"), row);
				this.getModel().setValue("jrx_secondweek", data.getBigDecimal("secondweek"), row);
				this.getModel().setValue("jrx_thirdweek", data.getBigDecimal("thirdweek"), row);
				this.getModel().setValue("jrx_fourthweek", data.getBigDecimal("fourthweek"), row);
				break;
			}
			this.getView().setEnable(false, row, "jrx_contractno");
			this.getView().setEnable(false, row, "jrx_feedbacksort");
		}
		resultSet.close();
		// The builder is emptied and reused for the expenditure query, and the same params list
		// still fits because that query has the same three placeholders in the same order.
		sql.setLength(0);
		sql.append(" Select pe.fk_jrx_econtractno,pe.fk_jrx_paymentbillno,pe.fk_jrx_paymentsort, ");
		sql.append(
				" max(pe.fk_jrx_efirstweek) as efirstweek, max(pe.fk_jrx_esecondweek) as esecondweek, ");
		sql.append(
				" max(pe.fk_jrx_ethirdweek) as ethirdweek,max(pe.fk_jrx_efourthweek) as efourthweek,max(pe.fk_jrx_efifthweek) as efifthweek ");
		sql.append(" from tk_jrx_deptplan dp inner join tk_jrx_expenditureplan pe on dp.fid = pe.fid");
		sql.append(" where dp.fbillstatus = 'C' and dp.fk_jrx_plansort = 'A' and dp.fk_jrx_applyorg = ? ");
		sql.append(" and dp.fk_jrx_plandate >= convert(DATETIME,?,23)");
		sql.append(" and dp.fk_jrx_plandate < DATEADD(mm,1,convert(DATETIME,?,23)) ");
		// Grouping here is by contract, payment bill number and payment sort, so each distinct
		// triple becomes one expenditure row.
		sql.append(" group by pe.fk_jrx_econtractno,pe.fk_jrx_paymentbillno,pe.fk_jrx_paymentsort ");
		DataSet resultSet2 = DB.queryDataSet(this.getClass().getName(), dbRoute, sql.toString(), params.toArray());
		for (Row data : resultSet2) {
			int row = this.getModel().createNewEntryRow("jrx_expenditureplan");
			this.getModel().setValue("jrx_econtractno", data.getLong("fk_jrx_econtractno"), row);
			// The payment bill number is read as text, while the contract and payment sort are
			// read as long ids.
			this.getModel().setValue("jrx_paymentbillno", data.getString("fk_jrx_paymentbillno"), row);
			this.getModel().setValue("jrx_paymentsort", data.getLong("fk_jrx_paymentsort"), row);
			// This copies weeks cumulatively in the same way as the income entry, but into the
			// e-prefixed week columns.
			switch (week) {
			case "B":
				this.getModel().setValue("jrx_efirstweek", data.getBigDecimal("efirstweek"), row);
				break;
			case "C":
				this.getModel().setValue("jrx_efirstweek", data.getBigDecimal("efirstweek"), row);
				this.getModel().setValue("jrx_esecondweek", data.getBigDecimal("esecondweek"), row);
				break;
			case "D":
				this.getModel().setValue("jrx_efirstweek", data.getBigDecimal("efirstweek"), row);
				this.getModel().setValue("jrx_esecondweek", data.getBigDecimal("esecondweek"), row);
				this.getModel().setValue("jrx_ethirdweek", data.getBigDecimal("ethirdweek"), row);
				break;
			case "E":
				this.getModel().setValue("jrx_efirstweek", data.getBigDecimal("efirstweek"), row);
				this.getModel().setValue("jrx_esecondweek", data.getBigDecimal("esecondweek"), row);
				this.getModel().setValue("jrx_ethirdweek", data.getBigDecimal("ethirdweek"), row);
				this.getModel().setValue("jrx_efourthweek", data.getBigDecimal("efourthweek"), row);
				break;
			}
			this.getView().setEnable(false, row, "jrx_econtractno");
			this.getView().setEnable(false, row, "jrx_paymentbillno");
			this.getView().setEnable(false, row, "jrx_paymentsort");
		}
		resultSet2.close();

	}

	/**
	 * 新建时根据用户带出申请部门
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// The department comes from the first row of the current user's department entries, and
		// stays empty when the user has none.
		super.afterCreateNewData(e);
		DynamicObject curInfo = (DynamicObject) this.getModel().getValue("jrx_user");
		DynamicObject user = BusinessDataServiceHelper.loadSingle(curInfo.getPkValue(), "bos_user");
		DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
		this.getModel().setValue("jrx_applyorg", entryentity.isEmpty() ? null : entryentity.get(0).get("dpt"));
		// company() runs after the department is set, so a new bill gets its org from that
		// department.
		company();
	}
	
	/**
	 * 向上查找申请部门所属公司（最多10级）
	 */
	private void company() {
		DynamicObject org = (DynamicObject) this.getModel().getValue("jrx_applyorg");
		if (org == null) {
			return;
		}
		Long key = (Long) org.getPkValue();
		// If the department's property at index 30 refers to an object with id "1", the department
		// itself becomes org and no lookup runs.
		if (org.getDynamicObject(30).getString("id").equals("1")){
			this.getModel().setValue("org", org);
			return;
		} else {
			// At most ten upward steps are taken; if none finds a match, org keeps the last parent
			// found.
			for (int i=0;i<10;i++) {
				List<Long> orgIds=new ArrayList<>();
				//传入当前组织的id
				orgIds.add(key);
				//查询其所有直接上级组织
				IOrgService orgService = ServiceFactory.getService(IOrgService.class);
				// Each step asks the organization service for the direct superior of the current
				// key, passing "01". A key with no parent yields null, which clears org and ends
				// the walk just below.
				Map<Long,Long> orgParentMap = orgService.getDirectSuperiorOrg("01",orgIds);
				// Setting org by the parent id and reading it back gives the parent as an object,
				// so its index-30 property can be tested.
				this.getModel().setValue("org",orgParentMap.get(key));
				this.getView().updateView();
				DynamicObject com1 = (DynamicObject) this.getModel().getValue("org");
				if (com1 == null) {
					return;
				}
				if (com1.getDynamicObject(30).getString("id").equals("1")) {
					this.getModel().setValue("org", com1);
					return;
				}
				// Trace: for department D with parent P1 (no match) and grandparent P2 (match),
				// the walk stops after two steps with org = P2.
				key=(Long) com1.getPkValue();
			}
		}
	}
}
