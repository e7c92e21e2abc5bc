/*
 * After any form operation, rebuilds a grid with one row per supplier that summarises its
 * contracts signed in the chosen date range. query first clears the grid and stops if both range
 * dates are empty. Otherwise it loads matching contracts and collects the distinct supplier ids
 * from their counterparty rows. For each supplier it reloads that supplier's contracts and joins
 * numbers, names, amounts, purchase numbers, sign dates, departments and project names into
 * comma-terminated text. It also sums the tax-inclusive amount, keeps the latest sign date and
 * writes everything to a new row. Finally, it looks up a supplier review by credit code to fill
 * the admittance org.
 */
package com.torvilix.cbc.sup.formplugin.edit;

import com.torvilix.cbd.common.util.CBDUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.commons.collections4.map.HashedMap;

/**
 * 合作情况
 */
public class SuppliercooperationEditFormPlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		// The grid is rebuilt after every operation, whichever one ran.
		query();
	}
	
	private void query() {
		// Rows are removed before the date check, so an empty range leaves an empty grid and no
		// stale rows.
		this.getModel().deleteEntryData("jrx_entryentity");
		Date start = (Date) getModel().getValue("jrx_start");
		Date end = (Date) getModel().getValue("jrx_end");
		if(start == null && end == null) {
			return;
		}
		// This matches contracts with a bd_supplier counterparty row, a csno number of "02", and a
		// sign date within start..end inclusive (an empty date leaves that side open).
		QFilter filter = new QFilter("jrx_oppositentry.jrx_jczltype", "=", "bd_supplier");
		filter.and("jrx_csno.number", "=", "02");
		if(start != null) filter.and("jrx_signdate", ">=", start);
		if(end != null) filter.and("jrx_signdate", "<=", end);
		String fields = "id,jrx_projectno,jrx_oppositentry,jrx_jczltype,jrx_itemclassfield";
		DynamicObject[] contractinfo
	    = BusinessDataServiceHelper.load("jrx_contractinfo",
	    		fields,
	            filter.toArray());
		Map<String, Object> map = new HashedMap<>();
		List<Object> list = new ArrayList<>();
		for(DynamicObject con : contractinfo) {
			DynamicObjectCollection oppositentry = con.getDynamicObjectCollection("jrx_oppositentry");
			for(DynamicObject opp : oppositentry) {//供应商编码
				// The list keeps each supplier id once, in the order it is first found; that order
				// becomes the row order.
				if(opp.get("jrx_itemclassfield")!=null && !list.contains(opp.get("jrx_itemclassfield.id"))) {
					list.add(opp.get("jrx_itemclassfield.id"));
				}
				map.put(opp.getString("jrx_itemclassfield"), opp.getString("jrx_itemclassfield"));
			}
		}
		//根据基础资料查询相关数据
		SimpleDateFormat sdfdate = CBDUtils.sdfDate;
		for(Object li : list) {
			String contractnumber = "";
			String contractname = "";
			String contractamount = "";
			String csnotax = "";
			String purchasenum = "";
			String peojectinfo = "";
			String signdate = "";
			String department = "";
			// The total starts at zero and gets each contract's tax-inclusive amount, including
			// zero amounts left out of the text below.
			BigDecimal totalmoney = new BigDecimal(BigInteger.ZERO);
			Date thedeadline = null;
			QFilter filter2 = new QFilter("jrx_oppositentry.jrx_jczltype", "=", "bd_supplier");
			filter2.and("jrx_csno.number", "=", "02");
			// Same conditions as the first query, plus this supplier as a counterparty, so each
			// contract of the supplier is counted once.
			filter2.and(new QFilter("jrx_oppositentry.jrx_itemclassfield", "=", li));
			if(start != null) filter2.and("jrx_signdate", ">=", start);
			if(end != null) filter2.and("jrx_signdate", "<=", end);
			String fields2 = "number,name,jrx_cstax,jrx_purchasenum,jrx_signdate,jrx_coninfoproject,jrx_projectnumber,jrx_department,jrx_csnotax";
			DynamicObject[] contractinfo2
		    = BusinessDataServiceHelper.load("jrx_contractinfo",
		    		fields2,
		            filter2.toArray());
			for(DynamicObject con : contractinfo2) {
				// Each value gets a trailing comma, e.g. two contracts give "C1,C2,".
				contractnumber += con.getString("number")+",";
				contractname += con.getString("name")+",";
				// Zero amounts are left out of the text, so this list can hold fewer entries than
				// the contract list.
				if(con.getBigDecimal("jrx_cstax").compareTo(new BigDecimal(BigInteger.ZERO)) !=0) {
					contractamount += con.getBigDecimal("jrx_cstax").setScale(2).toString()+",";
				}
				if(con.getBigDecimal("jrx_csnotax").compareTo(new BigDecimal(BigInteger.ZERO)) !=0) {
					csnotax += con.getBigDecimal("jrx_csnotax").setScale(2).toString()+",";
				}
				purchasenum += con.getString("jrx_purchasenum")+",";
				if(con.get("jrx_signdate")!=null) {
					signdate += sdfdate.format(con.getDate("jrx_signdate"))+",";
				}
				totalmoney = totalmoney.add(con.getBigDecimal("jrx_cstax"));
				// Keeps the latest sign date: a date replaces the current one only when the
				// current one is earlier, e.g. 3 May after 1 May.
				if(con.getDate("jrx_signdate")!=null && (thedeadline==null || thedeadline.compareTo(con.getDate("jrx_signdate"))==-1)) {
					thedeadline = con.getDate("jrx_signdate");
				}
				
				// A department is skipped if its name already appears as an entry in the accumulated
				// text.
				if(con.getDynamicObject("jrx_department")!=null && !("," + department).contains("," + con.getString("jrx_department.name") + ",")) {
					department += con.getDynamicObject("jrx_department").getString("name")+",";
				}
				
				DynamicObjectCollection coninfoproject = con.getDynamicObjectCollection("jrx_coninfoproject");
				for(DynamicObject pro : coninfoproject) {
					if(pro.getDynamicObject("jrx_projectnumber")!=null) {
						peojectinfo += pro.getDynamicObject("jrx_projectnumber").getString("name")+",";
					}
				}
				
			}
			// One grid row is added for each supplier id, even if its second query finds no
			// contracts.
			int row = this.getModel().createNewEntryRow("jrx_entryentity");
			
			this.getModel().setValue("jrx_suppliernumber", li, row);
			getModel().setValue("jrx_department", department,row);
			// split drops the trailing empty piece, so "Sales,Finance," counts 2 departments; with
			// no departments the count is not set.
			if(StringUtils.isNotEmpty(department)) {
				String [] split = department.split(",");
				getModel().setValue("jrx_orgcount", split.length, row);
			}
			
			getModel().setValue("jrx_contractnumber", contractnumber,row);
			// Counted the same way, e.g. "C1,C2," sets a quantity of 2.
			if(StringUtils.isNotEmpty(contractnumber)) {
				String [] split = contractnumber.split(",");
				getModel().setValue("jrx_contractquantity", split.length, row);
			}
			
			getModel().setValue("jrx_contractname", contractname,row);
			getModel().setValue("jrx_contractamount", contractamount,row);
			getModel().setValue("jrx_purchasenum", purchasenum,row);
			getModel().setValue("jrx_peojectinfo", peojectinfo,row);
			getModel().setValue("jrx_signdate", signdate,row);
			this.getModel().setValue("jrx_totalmoney", totalmoney,row);
			this.getModel().setValue("jrx_thedeadline", thedeadline,row);
			this.getModel().setValue("jrx_csnotax", csnotax,row);
			// Reads the supplier back from the row as a record so its social credit code can be
			// used.
			DynamicObject suppliernumber = (DynamicObject) this.getModel().getValue("jrx_suppliernumber",row);
			if(suppliernumber!=null && !StringUtils.isEmpty(suppliernumber.getString("societycreditcode"))) {
				QFilter qFilter = new QFilter("jrx_socialcode", "=", suppliernumber.getString("societycreditcode"));
				// Only the first matching review's org is used; if none is found, the admittance
				// cell stays empty.
				DynamicObject supplierreview = QueryServiceHelper.queryOne("jrx_supplierreview", "org", qFilter.toArray());
				if(supplierreview!=null) {
					this.getModel().setValue("jrx_admittance", supplierreview.get("org"), row);
				}
			}
		}
	}
}
