/*
 * On a new bill, fills the jrx_entryentity grid with one row per investment project whose
 * jrx_emphasis and jrx_edition flags are true. Each row gets the project's fields, then contract
 * amounts computed from its project number. The helpers share the model field and write into the
 * row index they are given, so afterCreateNewData must refresh model and create the row before
 * calling them. Contracts of jrx_contractinfo are matched by project number and split into
 * engineering, facility and other totals. For each comma-separated purchase number, the code loads
 * the jrx_assetpurreqbill with that bill number and a given asset class: BI counts as engineering,
 * BK as other, and any class outside BI, AA and BK as facility. Date windows come from the current
 * year and month through the CBDUtils formatters.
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
 * @Description 重点项目进度统计表插件
 */
public class EmphasisprojectEditFormPlugin extends AbstractBillPlugIn {

	  /**
	   * Set when the plugin is built and set again in afterCreateNewData; the private helpers read
	   * this field rather than calling getModel themselves.
	   */
	  IDataModel model = this.getModel();
	
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        
        model = this.getModel();
        
        // 重点项目，启用版本(投资项目信息维护)
        QFilter filter = new QFilter("jrx_emphasis", "=", true)
        		.and("jrx_edition", "=", true);
         
        String field = "jrx_project,jrx_prjname,jrx_oneseifcapital,jrx_addinvest,jrx_borrowmoney,"
        		+ "jrx_externalloans,jrx_subsidy,jrx_rests,jrx_prjcontent";
        
        // The query returns plain rows holding only the listed fields, which the loop below copies
        // into the grid.
        DynamicObjectCollection investproject = QueryServiceHelper.query("jrx_investproject", field, filter.toArray());
        // Removes any rows already in the grid so the rows below hold only the projects returned
        // by this query.
        model.deleteEntryData("jrx_entryentity");
        
        for (DynamicObject inv : investproject) {
        	
		     // The returned index is passed to every helper so each writes its amounts into this
		     // project's row.
		     int row = model.createNewEntryRow("jrx_entryentity");
		     model.setValue("jrx_project", inv.get("jrx_project"), row);//项目代码 jrx_project ,jrx_investproject
		     model.setValue("jrx_prjname", inv.get("jrx_prjname"), row);//项目名称 jrx_prjname,jrx_investproject
		     model.setValue("jrx_oneseifcapital", inv.get("jrx_oneseifcapital"), row);//自有资本金 jrx_oneseifcapital,jrx_investproject
		     model.setValue("jrx_addinvest", inv.get("jrx_addinvest"), row);//自有资本金本期追加投入 jrx_addinvest,jrx_investproject
		     model.setValue("jrx_borrowmoney", inv.get("jrx_borrowmoney"), row);//累计负债资金（融资） jrx_borrowmoney,jrx_investproject
		     model.setValue("jrx_externalloans", inv.get("jrx_externalloans"), row);//累计外部抵押贷款 jrx_externalloans,jrx_investproject
		     model.setValue("jrx_subsidy", inv.get("jrx_subsidy"), row);//累计政府补助资金 jrx_subsidy,jrx_investproject
		     model.setValue("jrx_rests", inv.get("jrx_rests"), row);//累计交易事项款项受限金额 jrx_rests,jrx_investproject
		     // The progress note goes into jrx_image even though its source field is
		     // jrx_prjcontent.
		     model.setValue("jrx_image", inv.get("jrx_prjcontent"), row);//形象进度说明 jrx_prjcontent，jrx_investproject

		    // 上年底已发生合同金额 jrx_lastyearengineering 、jrx_lastyearfacility 、jrx_lastyearother
		     lastyear(inv.getString("jrx_project"),row);
		     
		    // 本年度新增合同金额 jrx_newengineering 、jrx_newfacility 、jrx_newother
		     newconinfo(inv.getString("jrx_project"),row);
		     
		    // 本期累计已发生合同付款金额 jrx_contractamount
		     sumcstax(inv.getString("jrx_project"),row);
		    
		    // 本期累计已发生发票申请付款金额
		     payment(inv.getString("jrx_project"),row);
        
        }
    }
    
    // 本期累计已发生发票申请付款金额 
    private void payment(String number, int row) {
    	
    	// 通过项目代码查询项目id
        QFilter filter = new QFilter("number", "=", number);
        QueryServiceHelper.queryOne("jrx_projectinfo", "id", filter.toArray());
        
        // 本年当前日期
        String year = CBDUtils.sDate.format(new Date());
        
        Date begindate = null; // 起点日期
        Date endmdate = null;  // 终点日期
        try {
        	
			// Builds the first and last day of the current year as strings and parses them with
			// sdfDate, giving an inclusive bookeddate range for the voucher query.
			begindate = CBDUtils.sdfDate.parse(new StringBuilder().append(year).append("-01-01").toString());
			endmdate = CBDUtils.sdfDate.parse(new StringBuilder().append(year).append("-12-31").toString());
			
		} catch (ParseException e) {
			// On a ParseException the trace is printed and the dates stay null, so the filter
			// below is built with null bounds.
			e.printStackTrace();
		}
        
        // 本年日期范围
        QFilter filterdate = new QFilter("bookeddate", ">=", begindate)
        		.and("bookeddate","<=",endmdate);
        
        // Voucher filter on account numbers starting with 2221010 or 160401, combined with the
        // current-year booked-date range.
        QFilter filter2 = new QFilter("entries.account.number", "like", "2221010%")
        				.or( "entries.account.number", "like", "160401%")
        				.and(filterdate);
        QueryServiceHelper.query("gl_voucher", "", filter2.toArray());
        
	}

    // 本期累计已发生合同付款金额 jrx_contractamount
	private void sumcstax(String number, int row) {
		
		// 本期累计已发生合同付款金额
		BigDecimal sum = new BigDecimal(BigInteger.ZERO);
	    // Matches contracts whose own project number equals the given one or whose
	    // jrx_coninfoproject project number matches it.
	    QFilter filter = new QFilter("jrx_projectno.number", "=", number)
	    		.or( "jrx_coninfoproject.jrx_projectnumber.number", "in", number);
	    
	    // No date condition is applied here, so the total covers every matching contract
	    // regardless of sign date.
	    DynamicObject[] contractinfo = BusinessDataServiceHelper.load("jrx_contractinfo",
	    		"jrx_cstax,jrx_purchasenum", filter.toArray());
	    
	    for(DynamicObject con : contractinfo) {
	    	
	    	// Adds jrx_cstax of each contract; for contracts of 100 and 250 the row gets 350, and
	    	// with no contracts it gets zero.
	    	sum = sum.add(con.getBigDecimal("jrx_cstax"));
	    }
	    
	    model.setValue("jrx_contractamount", sum, row);
	}

	// 上年底已发生合同金额 jrx_lastyearengineering 、jrx_lastyearfacility 、jrx_lastyearother
	private void lastyear(String number, int row) {
		
		// 本年当前日期
        String year = CBDUtils.sDate.format(new Date());
        Date ydate = null;
        try {
        	
			// The year string plus "-01-01" gives the first day of the current year, so only
			// contracts signed before this year pass the filter.
			ydate = CBDUtils.sdfDate.parse(new StringBuilder().append(year).append("-01-01").toString());
			
		} catch (ParseException e) {
			e.printStackTrace();
		}  
        QFilter filter = new QFilter("jrx_signdate", "<", ydate);
        
	    filter.and(new QFilter("jrx_projectno.number", "=", number)
	    		.or( "jrx_coninfoproject.jrx_projectnumber.number", "in", number));
	    
	    DynamicObject[] contractinfo = BusinessDataServiceHelper.load("jrx_contractinfo",
	    		"jrx_cstax,jrx_purchasenum", filter.toArray());
	    
	    // Uses the class split without a purchase-way condition, so purchase way does not limit
	    // these totals.
	    Map<String, BigDecimal> lastyearnewconinfo = lastyearnewconinfo(contractinfo);
	    
	    model.setValue("jrx_lastyearengineering", lastyearnewconinfo.get("engineering"),row);
	    model.setValue("jrx_lastyearfacility", lastyearnewconinfo.get("facility"),row);
	    model.setValue("jrx_lastyearother", lastyearnewconinfo.get("other"),row);
	}

	// 本年度新增合同金额 jrx_newengineering 、jrx_newfacility 、jrx_newother
	private void newconinfo(String number, int row) {
		
		// 本年当前日期
        String year = CBDUtils.sDate.format(new Date());
		// 当前年月
		String ym = CBDUtils.sdDate.format(new Date());
		
		Date ydate = null;
		Date ymdate = null;
		try {
			
			ydate = CBDUtils.sdfDate.parse(new StringBuilder().append(year).append("-01-01").toString());
			// The year-month string plus "-01" gives the first day of the current month. The
			// window runs from the start of the year up to but not including that day, so in month
			// 5 it covers months 1 to 4 and in January it is empty.
			ymdate = CBDUtils.sdfDate.parse(new StringBuilder().append(ym).append("-01").toString());
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
	    QFilter filter = new QFilter("jrx_signdate", ">=", ydate)
	    		.and( "jrx_signdate", "<", ymdate);
	    
	    filter.and(new QFilter( "jrx_projectno.number", "=", number)
	    		.or( "jrx_coninfoproject.jrx_projectnumber.number", "in", number));
	    
	    // The same contract set feeds the new-amount split and the three purchase-way splits
	    // below, so all of them share this date window.
	    DynamicObject[] contractinfo = BusinessDataServiceHelper.load("jrx_contractinfo",
	    		"jrx_cstax,jrx_purchasenum", filter.toArray());
	    
	    Map<String, BigDecimal> lastyearnewconinfo = lastyearnewconinfo(contractinfo);
	    
	    model.setValue("jrx_newengineering", lastyearnewconinfo.get("engineering"),row);
	    model.setValue("jrx_newfacility", lastyearnewconinfo.get("facility"),row);
	    model.setValue("jrx_newother", lastyearnewconinfo.get("other"),row);
	    
	    // 累计开标前发生金额 "jrx_openengineering 、jrx_openfacility 、jrx_openother"
	    Map<String, BigDecimal> uptonow = uptonow(contractinfo,new String[] { "C", "E" });
	    
	    model.setValue("jrx_openengineering", uptonow.get("engineering"),row);
	    model.setValue("jrx_openfacility", uptonow.get("facility"),row);
	    model.setValue("jrx_openother", uptonow.get("other"),row);
	    
	    // 累计开标后发生金额 "jrx_inviteengineering 、jrx_invitefacility 、jrx_inviteother"
	    Map<String, BigDecimal> uptonow2 = uptonow(contractinfo,new String[] { "D", "F" });
	    
	    model.setValue("jrx_inviteengineering", uptonow2.get("engineering"),row);
	    model.setValue("jrx_invitefacility", uptonow2.get("facility"),row);
	    model.setValue("jrx_inviteother", uptonow2.get("other"),row);
	    
	    // 可能存在违规采购情况金额 "jrx_noengineering 、jrx_nofacility 、jrx_noother"
 	    Map<String, BigDecimal> illegal = illegal(contractinfo,new String[] { "C", "D", "E","F" });
		 
 	    model.setValue("jrx_noengineering", illegal.get("engineering"),row);
		model.setValue("jrx_nofacility", illegal.get("facility"),row);
		model.setValue("jrx_noother", illegal.get("other"),row);
	}
	
	// 可能存在违规采购情况金额 "jrx_noengineering 、jrx_nofacility 、jrx_noother"
 	private Map<String, BigDecimal> illegal(DynamicObject[] contractinfo,String[] purway) {
		
 		// 定义各个资产金额
 		Map<String, BigDecimal> hashMap = new HashMap<String, BigDecimal>();
 		// Buckets start at zero so a class with no matching bill returns zero rather than null to
 		// the caller.
 		BigDecimal engineering = new BigDecimal(BigInteger.ZERO);
 		BigDecimal facility = new BigDecimal(BigInteger.ZERO);
 		BigDecimal other = new BigDecimal(BigInteger.ZERO);
		// 遍历合同，按采购单号查询采购申请，采购方式不在给定范围内的按资产类别累加合同金额
	    for(DynamicObject coinfo : contractinfo) {
	  
	    	// 采购单号
	    	String purchasenum = coinfo.getString("jrx_purchasenum");
	    	// 进行分割
	    	String[] split = purchasenum.split(",");
	    	// 遍历当前单号
	    	for(String billNo : split) {
	    		
	    		// 查询资产性质为建筑工程的资产
				QFilter engineeringfil = new QFilter( "jrx_assetpurreqentry.jrx_assetclass.number", "in", "BI")
						.and("billno","=", billNo);
				
				// 避开采购类型
				engineeringfil.and(new QFilter("jrx_purway.number", "not in", purway));

				// 若有满足条件，则进行加和
				DynamicObject ass1 = BusinessDataServiceHelper.loadSingle("jrx_assetpurreqbill",
						"id,billno", engineeringfil.toArray());
				if(ass1 != null) {
									
					// The whole contract amount is added once per matching bill number, so a
					// contract of 100 listing two engineering bills adds 200.
					engineering = engineering.add(coinfo.getBigDecimal("jrx_cstax"));
				}
				
				
	    		// 查询资产性质为设备的资产
				QFilter facilityfil = new QFilter( "jrx_assetpurreqentry.jrx_assetclass.number", "not in", new String[] {"BI","AA","BK"})
						.and("billno","=", billNo);
				
				// 避开采购类型
				facilityfil.and(new QFilter("jrx_purway.number", "not in", purway));

				// 若有满足条件，则进行加和
				DynamicObject ass2 = BusinessDataServiceHelper.loadSingle("jrx_assetpurreqbill",
						"id,billno", facilityfil.toArray());
				// The three queries are independent, so one bill number can add the contract
				// amount to more than one bucket if each query finds it.
				if(ass2 != null) {
									
					facility = facility.add(coinfo.getBigDecimal("jrx_cstax"));
				}
			
	    		// 查询资产性质为其他的资产
				QFilter otherfil = new QFilter( "jrx_assetpurreqentry.jrx_assetclass.number", "in", "BK")
						.and("billno","=", billNo);

				// 避开采购类型
				otherfil.and(new QFilter("jrx_purway.number", "not in", purway));
				// 若有满足条件，则进行加和
				DynamicObject ass3 = BusinessDataServiceHelper.loadSingle("jrx_assetpurreqbill",
						"id,billno", otherfil.toArray());
				if(ass3 != null) {
									
					other = other.add(coinfo.getBigDecimal("jrx_cstax"));
				}
	    	}	    	
		}											
	    
	    // Callers read exactly these three keys.
	    hashMap.put("engineering", engineering);
	    hashMap.put("facility", facility);
	    hashMap.put("other", other);
 		return hashMap;
	}

	// 累计开标前/后发生金额，按给定采购方式统计
	private Map<String, BigDecimal> uptonow(DynamicObject[] contractinfo, String[] purway) {
		
 		// 定义各个资产金额
 		Map<String, BigDecimal> hashMap = new HashMap<String, BigDecimal>();
 		BigDecimal engineering = new BigDecimal(BigInteger.ZERO);
 		BigDecimal facility = new BigDecimal(BigInteger.ZERO);
 		BigDecimal other = new BigDecimal(BigInteger.ZERO);
		// 遍历合同，按采购单号查询采购申请，采购方式在给定范围内的按资产类别累加合同金额
	    for(DynamicObject coinfo : contractinfo) {
	  
	    	// 采购单号
	    	String purchasenum = coinfo.getString("jrx_purchasenum");
	    	// 进行分割
	    	String[] split = purchasenum.split(",");
	    	// 遍历当前单号
	    	for(String billNo : split) {
	    		
	    		// 查询资产性质为建筑工程的资产
				QFilter engineeringfil = new QFilter( "jrx_assetpurreqentry.jrx_assetclass.number", "in", "BI")
						.and("billno","=", billNo);
				
				// 采购类型
				engineeringfil.and(new QFilter("jrx_purway.number", "in", purway));

				// 若有满足条件，则进行加和
				DynamicObject ass1 = BusinessDataServiceHelper.loadSingle("jrx_assetpurreqbill",
						"id,billno", engineeringfil.toArray());
				if(ass1 != null) {
									
					engineering = engineering.add(coinfo.getBigDecimal("jrx_cstax"));
				}
				
				
	    		// 查询资产性质为设备的资产
				QFilter facilityfil = new QFilter( "jrx_assetpurreqentry.jrx_assetclass.number", "not in", new String[] {"BI","AA","BK"})
						.and("billno","=", billNo);
				
				facilityfil.and(new QFilter("jrx_purway.number", "in", purway));

				// 若有满足条件，则进行加和
				DynamicObject ass2 = BusinessDataServiceHelper.loadSingle("jrx_assetpurreqbill",
						"id,billno", facilityfil.toArray());
				if(ass2 != null) {
									
					facility = facility.add(coinfo.getBigDecimal("jrx_cstax"));
				}
			
	    		// 查询资产性质为其他的资产
				QFilter otherfil = new QFilter( "jrx_assetpurreqentry.jrx_assetclass.number", "in", "BK")
						.and("billno","=", billNo);
	
				otherfil.and(new QFilter("jrx_purway.number", "in", purway));
				// 若有满足条件，则进行加和
				DynamicObject ass3 = BusinessDataServiceHelper.loadSingle("jrx_assetpurreqbill",
						"id,billno", otherfil.toArray());
				if(ass3 != null) {
									
					other = other.add(coinfo.getBigDecimal("jrx_cstax"));
				}
	    	}	    	
		}											
	    
	    hashMap.put("engineering", engineering);
	    hashMap.put("facility", facility);
	    hashMap.put("other", other);
 		return hashMap;
	}

	// 本年度新增合同金额 jrx_newengineering 、jrx_newfacility 、jrx_newother
	// 上年底已发生合同金额 jrx_lastyearengineering 、jrx_lastyearfacility 、jrx_lastyearother
 	private Map<String, BigDecimal> lastyearnewconinfo(DynamicObject[] contractinfo) {
		
 		// 定义各个资产金额
 		Map<String, BigDecimal> hashMap = new HashMap<String, BigDecimal>();
 		BigDecimal engineering = new BigDecimal(BigInteger.ZERO);
 		BigDecimal facility = new BigDecimal(BigInteger.ZERO);
 		BigDecimal other = new BigDecimal(BigInteger.ZERO);
		// 遍历合同，按采购单号查询采购申请，按资产类别累加合同金额
	    for(DynamicObject coinfo : contractinfo) {
	  
	    	// 采购单号
	    	String purchasenum = coinfo.getString("jrx_purchasenum");
	    	// 进行分割
	    	String[] split = purchasenum.split(",");
	    	// 遍历当前单号
	    	for(String billNo : split) {
	    		
	    		// 查询资产性质为建筑工程的资产
				QFilter engineeringfil = new QFilter( "jrx_assetpurreqentry.jrx_assetclass.number", "in", "BI")
						.and("billno","=", billNo);

				// 若有满足条件，则进行加和
				DynamicObject ass1 = BusinessDataServiceHelper.loadSingle("jrx_assetpurreqbill",
						"id,billno", engineeringfil.toArray());
				if(ass1 != null) {
					
				
					engineering = engineering.add(coinfo.getBigDecimal("jrx_cstax"));
				}
				
				
	    		// 查询资产性质为设备的资产
				QFilter facilityfil = new QFilter( "jrx_assetpurreqentry.jrx_assetclass.number", "not in", new String[] {"BI","AA","BK"})
						.and("billno","=", billNo);

				// 若有满足条件，则进行加和
				DynamicObject ass2 = BusinessDataServiceHelper.loadSingle("jrx_assetpurreqbill",
						"id,billno", facilityfil.toArray());
				if(ass2 != null) {
					
					facility = facility.add(coinfo.getBigDecimal("jrx_cstax"));
				}
			
	    		// 查询资产性质为其他的资产
				QFilter otherfil = new QFilter( "jrx_assetpurreqentry.jrx_assetclass.number", "in", "BK")
						.and("billno","=", billNo);

				// 若有满足条件，则进行加和
				DynamicObject ass3 = BusinessDataServiceHelper.loadSingle("jrx_assetpurreqbill",
						"id,billno", otherfil.toArray());
				if(ass3 != null) {
					
					other = other.add(coinfo.getBigDecimal("jrx_cstax"));
				}
	    	}	    	
		}											
	    
	    hashMap.put("engineering", engineering);
	    hashMap.put("facility", facility);
	    hashMap.put("other", other);
 		return hashMap;
	}
 		
	
}
