/*
 * Assessment list plugin with a reminder mode, switched on by a non-empty custom parameter
 * empremind. In that mode it recomputes a reminder flag on each assessment in status B or C, saves
 * the flags, and limits the list to flagged records and records whose number starts with YGZZKH.
 * The same parameter decides in afterBindData which toolbar items show. The empremind operation
 * sets the assessed users' job status to B and refreshes, which drops their assessments from the
 * filtered list because the filter keeps only job statuses A and D. monthsBetween supplies the
 * elapsed month count used for the flag.
 */
package com.torvilix.cbc.hr.formplugin.list;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class AssessmentListFormplgin extends AbstractListPlugin {
	@Override
	public void setFilter(SetFilterEvent e) {
		// Null or empty leaves the list filter untouched.
		String empremind = (String) this.getView().getFormShowParameter().getCustomParam("empremind");
		if (StringUtils.isNotEmpty(empremind)) {
			List<QFilter> filterArrayList = e.getQFilters();
			QFilter qFilter = new QFilter("billstatus", "in", new String[]{"B", "C"});
			DynamicObject[] load_asseements = BusinessDataServiceHelper.load("jrx_assessment",
					"jrx_promonth,jrx_inductiondate,jrx_beassesseduser,jrx_isremind,billstatus",
					new QFilter[]{qFilter});
			for (DynamicObject obj : load_asseements) {
				Date inductiondate = (Date) obj.get("jrx_inductiondate");
				DynamicObject cur_user = (DynamicObject) obj.get("jrx_beassesseduser");
				String jobstatus = (cur_user.get("jrx_jobstatus")).toString();
				String billstatus = obj.get("billstatus").toString();
				BigDecimal value = (BigDecimal) cur_user.get("jrx_promonth");
				// A missing induction date or a zero month count on the assessed user means no
				// reminder.
				if (inductiondate == null || value.compareTo(BigDecimal.ZERO) == 0) {
					obj.set("jrx_isremind", 0);
				} else {
					Date cur = new Date();
					int div = monthsBetween(inductiondate, cur);
					// div becomes the months left: with jrx_promonth 6, induction on 10 January
					// and today 12 June, monthsBetween gives 6 and div is 0, so the record is
					// flagged; on 5 June it gives 4 and div is 2, so it is not.
					div = value.intValue() - div;
					if ((div <= 1) && ("A".equals(jobstatus) || "D".equals(jobstatus)) && (("C".equals(billstatus)) || ("B".equals(billstatus)))) {
						obj.set("jrx_isremind", 1);
					} else
						obj.set("jrx_isremind", 0);
				}
			}
			// Saving before adding the filter is required, because the query below selects on the
			// stored jrx_isremind values.
			SaveServiceHelper.save(load_asseements);
			QFilter filter = new QFilter("billstatus", "in", new String[]{"B", "C"});
			filter.and("jrx_beassesseduser.jrx_jobstatus", "in", new String[]{"A", "D"});//筛选出试用和转正人员
			//再判断要不要提醒，另外带上编号以 YGZZKH 开头的考核记录
			filter.and(new QFilter("jrx_isremind", "=", 1).or(new QFilter("billno","like","YGZZKH%")));
			filterArrayList.add(filter);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Object source = e.getSource();
		source.toString();

		String empremind = (String) this.getView().getFormShowParameter().getCustomParam("empremind");
		// Only a null parameter hides jrx_baritemap1; an empty string still shows it, while
		// setFilter skips filtering for empty values.
		if (empremind == null) {
			this.getView().setVisible(Boolean.FALSE, new String[]{"jrx_baritemap1"});
		}else {
			this.getView().setVisible(Boolean.TRUE, new String[]{"jrx_baritemap1"});
			this.getView().setVisible(Boolean.FALSE, new String[]{"tblnew", "tbldel", "tblsubmit", "tblcheck", "jrx_baritemap", "jrx_jrx_baritemap", "jrx_jrx_baritemap1", "tblprint", "baritemap"});
			
		}
	}

	/**
	 * Returns -1 if either date is null; otherwise the calendar-month difference, one less when
	 * d2's day of month is earlier than d1's and one more when it is later. For 31 January to 1
	 * March the raw 2 becomes 1; for 10 to 20 January the raw 0 becomes 1.
	 */
	public static int monthsBetween(Date d1, Date d2) {
		if (d2 == null || d1 == null) {
			return -1;
		}
		Calendar m_calendar = Calendar.getInstance();
		m_calendar.setTime(d1);
		// Year times 12 plus month gives an absolute month index, so differences carry across year
		// boundaries.
		int nMonth1 = 12 * m_calendar.get(Calendar.YEAR) + m_calendar.get(Calendar.MONTH);
		m_calendar.setTime(d2);
		int nMonth2 = 12 * m_calendar.get(Calendar.YEAR) + m_calendar.get(Calendar.MONTH);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd");
		int d1day = Integer.parseInt(simpleDateFormat.format(d1));
		int d2day = Integer.parseInt(simpleDateFormat.format(d2));
		if (d2day < d1day) {
			nMonth2--;
		} else if (d2day > d1day) {
			nMonth2++;
		}
		return nMonth2 - nMonth1;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate source = (FormOperate) args.getSource();
		String operateKey = source.getOperateKey();
		if ("empremind".equals(operateKey)) {
			ListSelectedRowCollection selectedRows = getSelectedRows();
			Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
			for (Object str : primaryKeyValues) {
				DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(str, "jrx_assessment");
				DynamicObject beassesseduser = (DynamicObject) loadSingle.get("jrx_beassesseduser");
				// The user is reloaded from bos_user and saved on its own, so the job status
				// change does not rely on saving the assessment.
				DynamicObject user = BusinessDataServiceHelper.loadSingle(beassesseduser.getPkValue(), "bos_user");
				user.set("jrx_jobstatus", "B");
				SaveServiceHelper.save(new DynamicObject[]{user});
				loadSingle.set("jrx_isremind", 0);
			}
			// After the refresh, setFilter runs again and its job status condition leaves out
			// these users' assessments.
			this.getView().invokeOperation("refresh");
			return;
		}
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
		ListView source = (ListView) e.getSource();
		source.getBillFormId();
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
	}
}
