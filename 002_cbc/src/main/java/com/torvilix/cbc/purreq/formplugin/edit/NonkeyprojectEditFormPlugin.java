/*
 * Fills a new monthly report on non-key special investment projects when the bill is created. It
 * queries the projects flagged jrx_emphasis false and jrx_edition true and writes one entry row
 * per project. For each row, helper methods read contracts linked to the project, either by
 * jrx_projectno or through jrx_coninfoproject. They total the contracts' tax-inclusive amounts and
 * split this year's contracts by the purchase way and asset class of the purchase requisitions
 * named in jrx_purchasenum. The budget column sums the project's yearly budget lines dated in the
 * current year, and every helper writes through the shared model field that afterCreateNewData
 * refreshes first.
 */
package com.torvilix.cbc.purreq.formplugin.edit;

import com.torvilix.cbd.common.util.CBDUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 *  非重点专项投资执行情况月报
 *  新建时按非重点专项生成分录，并汇总合同金额、按采购方式和资产类型分类的合同金额以及当年预算金额
 */
public class NonkeyprojectEditFormPlugin extends AbstractBillPlugIn {

    /**
     * Reassigned in afterCreateNewData before any helper runs; the helpers write every value
     * through this field with an explicit row index.
     */
    IDataModel model = this.getModel();

    @Override
    public void afterCreateNewData(EventObject e) {
    	super.afterCreateNewData(e);
		model = this.getModel();//模型   	
    	
    	QFilter filter = new QFilter("jrx_emphasis","=",false).and("jrx_edition","=",true);//非重点专项
        String field = "id,jrx_project,jrx_prjname,jrx_orgname,jrx_prjcontent";
        DynamicObjectCollection investproject = QueryServiceHelper.query("jrx_investproject", field,filter.toArray());  
    	//先删除已有分录
        model.deleteEntryData("jrx_entryentity");
        // Because the entry was cleared first, the table ends with one row per returned project in
        // query order; if no project matches, the entry stays empty.
        for(DynamicObject inv : investproject) {
			int row = model.createNewEntryRow("jrx_entryentity");
			model.setValue("jrx_project",inv.get("jrx_project"),row);//项目
			model.setValue("jrx_prjname",inv.get("jrx_prjname"),row);//项目名称
			model.setValue("jrx_unitname",inv.get("jrx_orgname"),row);//单位名称
			model.setValue("jrx_image",inv.get("jrx_prjcontent"),row);//项目图片
			// The three helpers fill separate fields, so their order does not matter, and each one
			// runs its own queries for this project.
			newconinfo(inv.getString("jrx_project"),row);  //按采购方式分类的合同金额
			sumcstax(inv.getString("jrx_project"),row);//合同金额 
			budget(inv.getString("jrx_project"),row,inv.getLong("id"));//立项预算金额/年度预算/预算
		}    	
    }
    
    /**
     * Matches the project by id, not by number, and writes the sum to jrx_budget in the given row.
     */
    private void budget(String number,int row,Long id) {
		String year = CBDUtils.sDate.format(new Date());//当前年
    	//当年1.1-12.31
		Date begindate = null;
		Date endmdate = null;
		try {
			// The year text joined with -01-01 and -12-31 gives the bounds, so for year Y the
			// filter keeps jrx_year from Y-01-01 through Y-12-31.
			begindate = CBDUtils.sdfDate.parse(year+"-01-01");
			endmdate = CBDUtils.sdfDate.parse(year+"-12-31");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		//累加当前年的年度预算明细
		QFilter filter = new QFilter("jrx_yearlybudget.jrx_year",">=",begindate).and("jrx_yearlybudget.jrx_year","<=",endmdate);
		filter.and("id","=",id);
		// Querying an entry field returns one row per matching yearly budget line, so the loop
		// adds every line of the year; a project with no such lines gets zero.
		DynamicObjectCollection investproject = QueryServiceHelper.query("jrx_investproject","id,jrx_yearlybudget.jrx_budget",filter.toArray());
		BigDecimal budget = new BigDecimal(BigInteger.ZERO);//预算累加
		for(DynamicObject inv : investproject) {	
			budget = budget.add(inv.getBigDecimal("jrx_yearlybudget.jrx_budget"));
		}
		model.setValue("jrx_budget",budget,row);//立项预算金额

	}

	private void payment() {

	}
    //合同金额
    private void sumcstax(String number,int row) {
		// Covers the project's contracts of any sign date, unlike the month-bounded window in
		// newconinfo.
		BigDecimal sum = new BigDecimal(BigInteger.ZERO);
    	//项目编号为本项目（或合同关联项目包含本项目）的合同含税总价合计
        QFilter filter= new QFilter("jrx_projectno.number","=",number).or("jrx_coninfoproject.jrx_projectnumber.number","in",number);     
        // A contract matches when its own project number equals this one or when any project in
        // its jrx_coninfoproject entry has it; the in operator is given the single number.
        DynamicObject[] contractinfo = BusinessDataServiceHelper.load("jrx_contractinfo","jrx_cstax,jrx_purchasenum", filter.toArray());

		for(DynamicObject con : contractinfo) {
			sum = sum.add(con.getBigDecimal("jrx_cstax"));
		}
		model.setValue("jrx_contractamount",sum,row);//合同金额		
	}
	/**
	 * 取当年1月1日至本月1日之前签订的本项目合同，按采购方式汇总：
	 * 采购方式为C、E的计入开标以来，为D、F的计入邀标以来，不为C、D、E、F的计入未开工合同
	 */
	private void newconinfo(String number,int row) {
		// The window is sign dates on or after January 1 and strictly before the first of the
		// current month, so the current month is left out; in January both bounds are the same
		// day, no contract loads, and all nine fields get zero.
		String year = CBDUtils.sDate.format(new Date());//当前年
		String ym = CBDUtils.sdDate.format(new Date());//当前年月
    	//当年1月1日至本月1日
		Date ydate = null;
		Date ymdate = null;
		try {
			ydate = CBDUtils.sdfDate.parse(year+"-01-01");
			ymdate = CBDUtils.sdfDate.parse(ym+"-01");
		} catch (ParseException e) {
			e.printStackTrace();
		}
        QFilter filter = new QFilter("jrx_signdate",">=",ydate).and("jrx_signdate","<",ymdate);
        filter.and(new QFilter("jrx_projectno.number","=",number).or("jrx_coninfoproject.jrx_projectnumber.number","in",number));
        DynamicObject[] contractinfo = BusinessDataServiceHelper.load("jrx_contractinfo","jrx_cstax,jrx_purchasenum", filter.toArray());
     
        // All three classifications use the same loaded contracts; C/E and D/F are disjoint
        // purchase-way sets, and illegal takes purchase ways outside their union.
        Map<String, BigDecimal> uptonow = uptonow(contractinfo, new String[]{"C","E"});
        
        model.setValue("jrx_openengineering",uptonow.get("engineering"),row);//开标以来购置设备情况
        model.setValue("jrx_openfacility",uptonow.get("facility"),row);//开标以来购置办公家具情况
        model.setValue("jrx_openother",uptonow.get("other"),row);//开标以来其他情况
        
        Map<String, BigDecimal> uptonow2 = uptonow(contractinfo, new String[]{"D","F"});
        
        model.setValue("jrx_inviteengineering",uptonow2.get("engineering"),row);//邀标以来购置设备情况
        model.setValue("jrx_invitefacility",uptonow2.get("facility"),row);//邀标以来购置家具情况
        model.setValue("jrx_inviteother",uptonow2.get("other"),row);//邀标以来其他情况
        
        Map<String, BigDecimal> illegal = illegal(contractinfo, new String[]{"C","D","E","F"});
        model.setValue("jrx_noengineering",illegal.get("engineering"),row);//设备
        model.setValue("jrx_nofacility",illegal.get("facility"),row);//家具
        model.setValue("jrx_noother",illegal.get("other"),row);//其他
	}
	
	/**
	 * 未开工的合同：按合同采购编号对应的采购申请单的资产类型汇总合同含税总价，
	 * 只统计采购方式不在 purway 中的采购申请
	 */
	private Map<String, BigDecimal> illegal(DynamicObject[] contractinfo,String[] purway) {
		Map<String,BigDecimal> result = new HashMap<>();
		BigDecimal engineering = new BigDecimal(BigInteger.ZERO);//设备
		BigDecimal facility = new BigDecimal(BigInteger.ZERO);//家具
		BigDecimal other = new BigDecimal(BigInteger.ZERO);//其他
		
		for(DynamicObject coinfo : contractinfo) {
			String purchasenum = coinfo.getString("jrx_purchasenum");
			// Each comma-separated bill number is checked on its own, and every match adds the
			// whole contract jrx_cstax, so a contract listing two requisitions that both match BI
			// adds its amount twice to engineering.
			String[] split = purchasenum.split(",");
			for(String billNo : split) {
				//资产类型为BI，采购方式不在purway中
				QFilter engineeringfil = new QFilter("jrx_assetpurreqentry.jrx_assetclass.number", "in", "BI").and("billno","=",billNo);
				engineeringfil.and( new QFilter("jrx_purway.number", "not in", purway));
				DynamicObject ass1 = BusinessDataServiceHelper.loadSingle("jrx_assetpurreqbill",
						"id,billno", engineeringfil.toArray());
				// loadSingle is used only to test whether a matching requisition exists; its
				// loaded fields are not read.
				if(ass1 != null) {
					engineering = engineering.add(coinfo.getBigDecimal("jrx_cstax"));
				}	
				
				//资产类型不为BI、AA、BK
				QFilter facilityfil = new QFilter("jrx_assetpurreqentry.jrx_assetclass.number", "not in", new String[] {"BI","AA","BK"}).and("billno","=",billNo);
				// AA falls in none of the three buckets: it is excluded here and is neither BI nor
				// BK, so a requisition holding only AA adds nothing.
				facilityfil.and(new QFilter("jrx_purway.number", "not in", purway));
				DynamicObject ass2 = BusinessDataServiceHelper.loadSingle("jrx_assetpurreqbill",
						"id,billno", facilityfil.toArray());
				if(ass2 != null) {
					facility = facility.add(coinfo.getBigDecimal("jrx_cstax"));
				}	
				
				//资产类型为BK
				QFilter otherfil = new QFilter("jrx_assetpurreqentry.jrx_assetclass.number", "in", "BK").and("billno","=",billNo);
				otherfil.and(new QFilter("jrx_purway.number", "not in", purway));
				DynamicObject ass3 = BusinessDataServiceHelper.loadSingle("jrx_assetpurreqbill",
						"id,billno", otherfil.toArray());
				if(ass3 != null) {
					other = other.add(coinfo.getBigDecimal("jrx_cstax"));
				}	
			}				
		}
		
		// All three keys are always put, so the get calls in newconinfo return zero rather than
		// null when nothing matched.
		result.put("engineering", engineering);
		result.put("facility", facility);
		result.put("other", other);
		return result;
	}

	/**
	 *  开标以来|邀标以来：按合同采购编号对应的采购申请单的资产类型汇总合同含税总价，
	 *  只统计采购方式在 purway 中的采购申请
	 */
	private Map<String, BigDecimal> uptonow(DynamicObject[] contractinfo,String[] purway) {
		Map<String,BigDecimal> result = new HashMap<>();
		BigDecimal engineering = new BigDecimal(BigInteger.ZERO);//设备
		BigDecimal facility = new BigDecimal(BigInteger.ZERO);//家具
		BigDecimal other = new BigDecimal(BigInteger.ZERO);//其他
		
		for(DynamicObject coinfo : contractinfo) {
			String purchasenum = coinfo.getString("jrx_purchasenum");
			// A value without commas yields one bill number, for example P1 gives just P1.
			String[] split = purchasenum.split(",");
			for(String billNo : split) {
				//资产类型为BI，采购方式在purway中
				QFilter engineeringfil = new QFilter("jrx_assetpurreqentry.jrx_assetclass.number", "in", "BI").and("billno","=",billNo);
				engineeringfil.and( new QFilter("jrx_purway.number", "in", purway));
				DynamicObject ass1 = BusinessDataServiceHelper.loadSingle("jrx_assetpurreqbill",
						"id,billno", engineeringfil.toArray());
				// Same test as in illegal but with in on jrx_purway, so for the C, E call only
				// requisitions bought by C or E count.
				if(ass1 != null) {
					engineering = engineering.add(coinfo.getBigDecimal("jrx_cstax"));
				}	
				
				//资产类型不为BI、AA、BK
				QFilter facilityfil = new QFilter("jrx_assetpurreqentry.jrx_assetclass.number", "not in", new String[] {"BI","AA","BK"}).and("billno","=",billNo);
				facilityfil.and(new QFilter("jrx_purway.number", "in", purway));
				DynamicObject ass2 = BusinessDataServiceHelper.loadSingle("jrx_assetpurreqbill",
						"id,billno", facilityfil.toArray());
				if(ass2 != null) {
					facility = facility.add(coinfo.getBigDecimal("jrx_cstax"));
				}	
				//资产类型为BK
				QFilter otherfil = new QFilter("jrx_assetpurreqentry.jrx_assetclass.number", "in", "BK").and("billno","=",billNo);
				otherfil.and(new QFilter("jrx_purway.number", "in", purway));
				DynamicObject ass3 = BusinessDataServiceHelper.loadSingle("jrx_assetpurreqbill",
						"id,billno", otherfil.toArray());
				if(ass3 != null) {
					other = other.add(coinfo.getBigDecimal("jrx_cstax"));
				}	
			}				
		}
		
		// Each call builds a new map, so the two calls in newconinfo never share totals.
		result.put("engineering", engineering);
		result.put("facility", facility);
		result.put("other", other);
		return result;
	}	
	
}
