/*
 * Post-processes the rows of a standard ledger report query and saves them as one jrx_standbook
 * bill. processRowData rewrites each row: org ids become org names, and a tax total is scaled by
 * credit level. It stores the rows in the shared pagedata map under the page id, and
 * registerListener reloads them into rowDatas for later events. The save path runs in this order:
 * beforeDoOperation checks that each row matches the form's year and frequency, afterDoOperation
 * asks for confirmation after a successful "donothing" operation, and confirmCallBack then calls
 * saveData. The page-cache flag isSave is reset to "no" by each query and set to "yes" by a save,
 * so each query result is saved at most once.
 */
package com.torvilix.cbc.standbook.formplugin.report;

import com.torvilix.cbd.common.util.CBDUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * @Description  标准台账自定义按钮插件
 */

public class StandbookButtonPlugin extends AbstractReportFormPlugin implements ItemClickListener {
	/**
	 * Rows of the latest query on this page; null until a query has run, which saveData reports as
	 * an error instead of saving.
	 */
	private DynamicObjectCollection rowDatas=null;
	// Rows kept per page between requests, released with the page.
	private static final Map<String,DynamicObjectCollection> pagedata=Collections.synchronizedMap(new HashMap<>());
    @Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Reloads rowDatas from the shared map by page id, so rows stored by processRowData can be
		// used in later events.
		rowDatas=pagedata.get(getView().getPageId());
		Toolbar toolbar = (Toolbar) this.getView().getControl("toolbarap");
		toolbar.addItemClickListener(this);
	}
	
    @Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		return super.verifyQuery(queryParam);
	}
	
    /**
     * Each row's jrx_placeorg holds org ids separated by semicolons. They are replaced by the
     * matching bos_org names joined the same way. For example, "5;;7" becomes "name5;name7". Empty
     * segments and ids with no org row are skipped, and if no name is found the original text is
     * kept.
     */
    @Override
	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
		super.processRowData(gridPK, rowData, queryParam);
		rowDatas=rowData;
		// Publishes the rows for the page so registerListener can reload them when handling later
		// events.
		pagedata.put(getView().getPageId(),rowData);
		if(rowData!=null) {
			for(DynamicObject data:rowData) {
				String placeorg=data.getString("jrx_placeorg");
				String[] split = placeorg.split(";");
				String name=null;
				for (String s : split) {
					if(StringUtils.isNotEmpty(s)) {
						QFilter  idqf=new QFilter("id", "=", s);
						DynamicObject queryOne = QueryServiceHelper.queryOne("bos_org", "name", idqf.toArray());
						if(queryOne!=null) {
							if(name==null) {
								name=queryOne.getString("name");
							}else {
								name=name+";"+queryOne.getString("name");
							}
						}
					}
				}
				if(name!=null) {
					data.set("jrx_placeorg", name);
				}
				
				// Sums jrx_cstax over contracts with status A and category number 01 whose
				// opposite entry refers to this row's customer as a bd_customer; contracts with a
				// null jrx_cstax add nothing.
				QFilter filters = new QFilter("jrx_oppositentry.jrx_itemclassfield", "in", data.get("jrx_customer.id"));
				filters.and("jrx_oppositentry.jrx_jczltype", "in", "bd_customer");
				filters.and("status", "=", "A");
				filters.and("jrx_csort.number", "=", "01");
				DynamicObject[] jrx_contractinfo = BusinessDataServiceHelper.load("jrx_contractinfo", "jrx_cstax",filters.toArray());
				BigDecimal sum = new BigDecimal(BigInteger.ZERO);
				for(DynamicObject contractinfo:jrx_contractinfo) {
					if(contractinfo.getBigDecimal("jrx_cstax")!=null) {
						sum=sum.add(contractinfo.getBigDecimal("jrx_cstax"));
					}
				}
				
				// The credit level scales the total: A keeps 50%, B 40%, C 30%, and any other
				// level keeps the full sum. For example, a sum of 1000 at level B gives a
				// jrx_sumtax of 400.
				if("A".equals(data.get("jrx_level"))) {
					data.set("jrx_sumtax",sum.multiply(new BigDecimal(0.5)));
				}else if("B".equals(data.get("jrx_level"))) {
					data.set("jrx_sumtax",sum.multiply(new BigDecimal("0.4")));
				}else if("C".equals(data.get("jrx_level"))) {
					data.set("jrx_sumtax",sum.multiply(new BigDecimal("0.3")));
				}else {
					data.set("jrx_sumtax",sum);
				}
			}
		}
		// A fresh query result counts as unsaved, so the confirmation can be shown again.
		this.getPageCache().put("isSave", "no");
	}
	
    @Override
	public void pageRelease(EventObject e) {
		super.pageRelease(e);
		// Drops this page's rows so the static map does not keep rows of closed pages.
		pagedata.remove(getView().getPageId());
	}
	
    @Override
	public void afterCreateColumn(CreateColumnEvent event) {
		super.afterCreateColumn(event);
	}
	
    @Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
	}
	
    @Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		if("jrx_savebar".equals(itemKey)) {
			String isSave = this.getPageCache().get("isSave");
			"yes".equals(isSave);
		}
	}
    
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		// Runs before every operation on the form, not only the save path.
		Date year = (Date)this.getModel().getValue("jrx_year");
		Object frequency = this.getModel().getValue("jrx_frequency");
		for(int i=0;rowDatas!=null&&i<rowDatas.size();i++) {
			DynamicObject o = rowDatas.get(i);
			boolean is=false;
			if(year!=null) {
				// Formatting both dates with the same pattern and parsing them back compares them
				// only to the precision that pattern keeps.
				SimpleDateFormat sdfdatetime = CBDUtils.sdfDateTime;
				String year1 = sdfdatetime.format(o.getDate("jrx_years"));
				String year2 = sdfdatetime.format(year);
				Date date1 = null;
				Date date2 = null;
				try {
					date1 = sdfdatetime.parse(year1);
					date2 = sdfdatetime.parse(year2);
				} catch (ParseException e1) {
					e1.printStackTrace();
				}
				if(date1.equals(date2)) {
					is=true;
				}
			}
			// A row passes only if the form year is set, its jrx_years matches, and its
			// jrx_frequencys equals the form frequency. Each failing row cancels the operation and
			// shows its own notification. With no rows, nothing is checked.
			if(!(year!=null&&is==true&&o.get("jrx_frequencys").equals(frequency))) {
				e.setCancel(true);
				getView().showErrorNotification("当前数据不属于同一批次！");
			}
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		if("donothing".equals(key)) {
			// Only runs if beforeDoOperation did not cancel the operation, so the confirmation
			// appears only when all rows belong to the form's batch.
			if(e.getOperationResult().isSuccess()) {
				String isSave = this.getPageCache().get("isSave");
				if("yes".equals(isSave)) {
					getView().showErrorNotification("当前数据已执行过保存");
				}else {
					// The callback id jrx_savebar is what confirmCallBack matches to decide
					// whether to save.
					ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("jrx_savebar", this);
					this.getView().showConfirm("您确认需要保存当前数据吗？", MessageBoxOptions.YesNo, confirmCallBackListener);
				}
			}
		}
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		// Saves only when the user answers Yes to this particular confirmation.
		if (StringUtils.equals("jrx_savebar",e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
			saveData();
		}
	}
	
	/**
	 * 保存在标准台账
	 */
	private void saveData() {
		if(rowDatas==null) {
			getView().showErrorNotification("请先查询数据");
			return;
		}
		DynamicObject dataInfo = BusinessDataServiceHelper.newDynamicObject("jrx_standbook");
		// The bill number comes from the coding rule configured for jrx_standbook.
		String number = CodeRuleServiceHelper.getNumber("jrx_standbook", dataInfo, null);
        dataInfo.set("billno", number);
        dataInfo.set("createtime", new Date());
        dataInfo.set("jrx_assessdate", this.getModel().getValue("jrx_assessdate"));//评估日
		dataInfo.set("billstatus", "A");
		Date year = (Date)this.getModel().getValue("jrx_year");
		SimpleDateFormat sdate = CBDUtils.sDate;
		String y = sdate.format(year);
		Object frequency = this.getModel().getValue("jrx_frequency");
		// The batch label combines the year, formatted with CBDUtils.sDate, and the frequency, and
		// matches the batch that beforeDoOperation checked the rows against.
		dataInfo.set("jrx_assbatch", y+"年第"+frequency+"次");
		long userId = UserServiceHelper.getCurrentUserId();
		// The bill belongs to the current user's main organization.
		long orgId = UserServiceHelper.getUserMainOrgId(userId);
		dataInfo.set("org", orgId);
		DynamicObjectCollection entryColl = dataInfo.getDynamicObjectCollection("jrx_entryentity");
		DynamicObjectType entryType = entryColl.getDynamicObjectType();
		// Row i becomes entry i+1 in query order; jrx_maxquota takes the level-scaled jrx_sumtax
		// and jrx_placeorg takes the resolved names.
		for(int i=0;i<rowDatas.size();i++) {
			 DynamicObject o = rowDatas.get(i);
			 DynamicObject entryInfo = new DynamicObject(entryType);
			 entryInfo.set("seq", i+1);
			 entryInfo.set("jrx_assessbillno",o.getString("jrx_assessbillno"));
			 entryInfo.set("jrx_customer", o.get("jrx_customer"));//客商名称
			 entryInfo.set("jrx_placeorg", o.get("jrx_placeorg"));//业务组织
			 entryInfo.set("jrx_score", o.get("jrx_score"));//评估单评分小计
			 entryInfo.set("jrx_level", o.get("jrx_level"));//信用等级
			 entryInfo.set("jrx_maxaccounttext", o.get("jrx_maxaccounttext"));//授信范围
			 entryInfo.set("jrx_maxquota", o.get("jrx_sumtax"));//最大额度
			 entryInfo.set("jrx_enterprise", o.get("jrx_enterprise"));//企业基本信息
			 entryInfo.set("jrx_register", o.get("jrx_register"));//注册资本
			 entryInfo.set("jrx_tax", o.get("jrx_tax"));//纳税资质
			 entryInfo.set("jrx_facility", o.get("jrx_facility"));//生产硬件设施
			 entryInfo.set("jrx_patent", o.get("jrx_patent"));//专利技术
			 entryInfo.set("jrx_administration", o.get("jrx_administration"));//行政许可
			 entryInfo.set("jrx_gover", o.get("jrx_gover"));
			 entryInfo.set("jrx_history", o.get("jrx_history"));
			 entryInfo.set("jrx_cooperation", o.get("jrx_cooperation"));
			 entryColl.add(entryInfo);
		 }
		SaveServiceHelper.save(new DynamicObject[] {dataInfo});
		this.getView().showSuccessNotification("保存成功");
		// Marks this query result as saved, so afterDoOperation refuses another save until the
		// next query resets the flag.
		this.getPageCache().put("isSave", "yes");
	}
}
