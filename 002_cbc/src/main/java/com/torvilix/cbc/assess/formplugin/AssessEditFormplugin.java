/*
 * Drives the edit form of a customer credit assessment bill, keeping the entry rows, the total
 * score and the A/B/C result level in step with user actions. A new bill gets nine fixed scoring
 * rows and a default assessment date. Editing a row's actual score clamps it to that row's maximum
 * and recomputes the total and level, and the save operation recomputes them again. The audit
 * operation records the current user as assessor and copies the level onto the customer archive
 * with the same credit code. Clicking the customer or indicator field opens a list picker, and its
 * close callback fills the bill from the chosen record.
 */
package com.torvilix.cbc.assess.formplugin;

import com.torvilix.cbd.common.util.CBDUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AssessEditFormplugin extends AbstractFormPlugin {
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Nine default rows are built from the parallel arrays below, which share one index, so an
		// edit to one array must keep the same position in all the others.
		IDataModel model=this.getModel();
		
		//新增分录(增加分录行)
		String[] jrx_text=new String[]{"运营环境","运营环境","运营环境","技术水平","技术水平","管理水平和公司治理","管理水平和公司治理","履约及合作历史","履约及合作历史"};
		String[] jrx_name=new String[] {"企业性质","注册资本","税务评级","设备先进水平","专利水平","管理水平","公司治理","履约历史","合作历史"};
		// The maximum points add up to 100 (10+10+15+5+5+5+5+25+20), which makes the 90 and 80
		// level thresholds below percentages of a full mark.
		double[] jrx_entryscore=new double[] {10,10,15,5,5,5,5,25,20};
		
		// Scoring standard text per row, in the same order as the indicator names above.
		String[] jrx_standard=new String[] {"A.行政事业单位、国企、央企，10分；\r\n" + 
				"B.国企、央企控股公司，8分；\r\n" + 
				"C.外商投资企业、独资企业，7分；\r\n" + 
				"D.其他一般性企业，5分；",
				"A.注册资本5,000万元及以上,10分；\r\n" + 
				"B.注册资本2,000万元-5,000万元，8分；\r\n" + 
				"C.注册资本1,000万元-2,000万元，7分；\r\n" + 
				"D.注册资本1,000万元以下，5分；",
				"A.信用等级证书为A级别的，15分；\r\n" + 
				"B.信用等级证书为B级别的，10分；\r\n" + 
				"C.信用等级证书为M级别的，5分；\r\n" + 
				"D.信用等级证书为M级别及以下的，0分；",
				"A.在同类产品中所使用的生产设备领先且正常运行，5分；\r\n" + 
				"B.在同类产品中所使用的生产设备一般且正常运行，3分；\r\n" + 
				"C.在同类产品中所使用的生产设备差且正常运行，1分；",
				"A.专利数量10个及以上，5分；\r\n" + 
				"B.专利数量5个-10个，4分；\r\n" + 
				"C.专利数量1个-5个，3分；\r\n" + 
				"D.专利数量0个，1分；",
				"A.项目负责人的素质和其他接触的职工队伍素质好，5分；\r\n" + 
				"B.项目负责人的素质和其他接触的职工队伍素质一般，4分；\r\n" + 
				"C.项目负责人的素质和其他接触的职工队伍素质一般，1分；",
				"A.客户治理结构清晰、组织架构完善、管理好，5分；\r\n" + 
				"B.管理较好，4分；\r\n" + 
				"C.管理水平一般，2分；\r\n" + 
				"D.管理水平差，0分；",
				"A、无逾期应收账款的，25分；\r\n" + 
				"B、合计逾期应收账款占应收账款总额比例<50%，15分；\r\n" + 
				"C、合计逾期应收账款占应收账款总额比例≥50%，0分；",
				"A.3年及以上，且合作态度好，20分；\r\n" + 
				"B.1年（含）到3年，且合作态度好15分；\r\n" + 
				"C.1年以下，且客户综合素质好，10分；\r\n" + 
				"D.1年以下，且客户综合素质低，0分"};
		
		// How each indicator is assessed, again one entry per row in the same order.
		String[] jrx_scoreway=new String[] {"国企、央企控股指持股50%以上或控股50以下。\r\n通过网络（如天眼查、企查查、国家企业信用信息公示系统等）获取《企业信用公示报告》，根据报告内容进行客观评价。",
				"通过网络（如天眼查、企查查、国家企业信用信息公示系统等）获取《企业信用公示报告》，根据报告内容进行客观评价。",
				"通过网络（如天眼查、企查查、国家企业信用信息公示系统等）获取《企业信用公示报告》，根据报告内容进行客观评价。",
				"业务人员通过走访客户，观察其生产设备是否符合国家产业政策里约定的鼓励类、限制类、淘汰类设备；观察其是否正常生产运行还是停滞待报废，并对其主观评价。",
				"通过网络（如天眼查、企查查、国家企业信用信息公示系统等）获取《企业信用公示报告》，根据报告内容进行客观评价。",
				"业务人员通过与项目负责人和其他职工沟通、观察其文化水平、道德品质、信用观念、同行口碑等进行主观评价。",
				"业务人员通过与客户走访观察其治理结构、组织架构、决策机制、财务管理流程、企业经营年限等情况进行主观评价。",
				"由财务部编制《应收账款账龄明细表》，根据表格中的数据，进行客观评价。",
				"由业务人员根据合作历史及履约情况进行客观评价。"};
		
	
		//获取客户组织
		String orgid="";		
		Object org=model.getValue("org");
		if(org!=null) {
			DynamicObject orginfo=(DynamicObject)org;
			orgid=orginfo.get("id").toString();
		}
		// The bound of 9 is fixed rather than taken from the arrays, so adding or removing an
		// indicator means changing it too.
		for(int i=0;i<9;i++) {
			int row=model.createNewEntryRow("jrx_assessentry");//产生新行
			
			model.setValue("jrx_text",jrx_text[i],row);
			
			model.setValue("jrx_name",jrx_name[i],row);
			
			model.setValue("jrx_entryscore",jrx_entryscore[i],row);
			
			model.setValue("jrx_standard",jrx_standard[i],row);
			
			model.setValue("jrx_scoreway",jrx_scoreway[i],row);
			
			//指派，履约历史指派给财务部评定
			if(i==7) {
				//履约历史
				QFilter userfilter=new QFilter("name", "=",  "财务部");
				// The finance org is looked up by the name 财务部 only for row 7 (履约历史), and the
				// first match is used; if none exists the row's assessing org stays empty.
				DynamicObject[] userinfoarray=BusinessDataServiceHelper.load("bos_org","id" , new QFilter[]{userfilter});
				
				if(userinfoarray.length>0) {
					DynamicObject cworg=userinfoarray[0];
					model.setValue("jrx_assessorg", cworg,row);
				}
								
			}else {
				// Every other row is assigned to the bill's own org, which may be null if no org
				// is set yet.
				model.setValue("jrx_assessorg", model.getValue("org"),row);
			}	
			
			// Actual scores start at 0, so the running total counts every row from the start.
			model.setValue("jrx_getscore",0,row);
			
		}
		
		//客户评定日期自动填入本年1月一日
		Date date=new Date();
	    // The current date is formatted with the shared CBDUtils.sDate pattern and "-01-01" is
	    // appended, so the pattern has to give only the year for the value to read as 1 January.
	    SimpleDateFormat sdate=CBDUtils.sDate;
	    String year=sdate.format(date);
	    this.getModel().setValue("jrx_bgyear", year+"-01-01");
	}
	
	
	//操作执行前：点击保存时重新计算分数
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		IDataModel model =this.getModel();
		
		// The operation key tells save apart from audit; any other operation passes through
		// unchanged.
		FormOperate source=(FormOperate)e.getSource();
		String key=source.getOperateKey();
		if("save".equals(key)) {
			DynamicObjectCollection entrycol=this.getModel().getEntryEntity("jrx_assessentry");
			// Rows whose actual score is null are skipped, so a cleared score counts as 0 in the
			// total.
			double sumscore=0;//总分
			for(int i=0;i<entrycol.size();i++) {
				DynamicObject entry=entrycol.get(i);
				Object jrx_getscore=entry.get("jrx_getscore");
				if(jrx_getscore!=null) {
					sumscore=sumscore+Double.parseDouble(jrx_getscore.toString());
				}
			}
			this.getModel().setValue("jrx_resultscore", sumscore);
			// The three checks do not overlap. For example, 95 gives A, 85 gives B, and 79.5 gives
			// C.
			if(sumscore>=90) {
				this.getModel().setValue("jrx_resultlevel", "A");
			}
			if(sumscore>=80&&sumscore<90) {
				this.getModel().setValue("jrx_resultlevel", "B");
			}
			if(sumscore<80) {
				this.getModel().setValue("jrx_resultlevel", "C");
			}
		}
		//同时更新客户档案:				
		if("audit".equals(key)) {						
			// The current user's name is loaded from bos_user and stored as the assessor before
			// the archive is updated.
			Long userId = RequestContext.get().getCurrUserId(); //获取当前用户id
			QFilter userfilter=new QFilter("id", "=", userId);
			DynamicObject[] userinfoarray=BusinessDataServiceHelper.load("bos_user", "name", new QFilter[]{userfilter});
			DynamicObject userinfo=userinfoarray[0];
			
			model.setValue("jrx_assesser", userinfo.get("name"));
			
			// The chosen customer's societycreditcode is matched against the archive's
			// jrx_creditcode field.
			DynamicObject value=(DynamicObject)model.getValue("jrx_customername");
			QFilter filter=new QFilter("jrx_creditcode", "=", value.get("societycreditcode"));
			DynamicObject[] archivesarray=BusinessDataServiceHelper.load("jrx_customerarchives","id,jrx_assessdate,jrx_resultlevel,jrx_inforeport,jrx_markettype,jrx_org,status,enable,creator,createtime,jrx_auditor,jrx_auditortime",new QFilter[] {filter});
			
			// The new object is only a placeholder. An archive is written only when the query
			// finds a match, and then only the first one, with the level the bill holds at audit
			// time.
			DynamicObject archives=BusinessDataServiceHelper.newDynamicObject("jrx_customerarchives");
			if(archivesarray.length!=0) {
				archives=archivesarray[0];
				archives.set("jrx_resultlevel", model.getValue("jrx_resultlevel"));//更新信用等级为当前客户评定的更新等级
								
				SaveServiceHelper.update(archives);
			}					
		}
		
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
	}

	@Override
	public void click(EventObject e) {
		super.click(e);
		// The control key selects which picker to open; only the two keys registered in
		// registerListener arrive here.
		Control source=(Control)e.getSource();
		String key=source.getKey();
		
		ListShowParameter showParameter=null;
		//点击客户名称，选客户
		if("jrx_customername".equals(key)) {
			// Each picker is single-select, and its callback action id equals the list form id, so
			// closedCallBack can tell the two results apart.
			showParameter=ShowFormHelper.createShowListForm("bd_customer", false);
			showParameter.setCloseCallBack(new CloseCallBack(this, "bd_customer"));
			this.getView().showForm(showParameter);
		}
		//点击指标名称，选指标
		if("jrx_name".equals(key)) {
			showParameter=ShowFormHelper.createShowListForm("jrx_scoresentryf7", false);
			showParameter.setCloseCallBack(new CloseCallBack(this, "jrx_scoresentryf7"));
			this.getView().showForm(showParameter);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent c) {
		super.closedCallBack(c);
		String actionId=c.getActionId();
		Object returnData=c.getReturnData();
		// A picker closed without a selection returns null, and nothing is changed.
		if(returnData==null) {
			return;
		}
		//返回客户名称
		if("bd_customer".equals(actionId)) {
			ListSelectedRowCollection li=(ListSelectedRowCollection)returnData;
			// Only the first selected key is used. The customer is stored by its id, and a change
			// to this field is handled by the jrx_customername branch of propertyChanged.
			Object id=li.getPrimaryKeyValues()[0];
			
			QFilter filter=new QFilter("id", "=", id);			
			DynamicObjectCollection entrycol=QueryServiceHelper.query("bd_customer", "name",new QFilter[] {filter});
			
			DynamicObject obj=entrycol.get(0);
			this.getModel().setValue("jrx_customername", id);				
		}
		
		//返回评分指标
		if("jrx_scoresentryf7".equals(actionId)) {
			ListSelectedRowCollection li=(ListSelectedRowCollection)returnData;
			Object id=li.getPrimaryKeyValues()[0];
			
			// The query returns one row per sub-entry of each matching standard, so the loop below
			// keeps only the row whose sub-entry id equals the chosen one.
			QFilter filter=new QFilter("jrx_standardsonentry.id", "=", id);	
			String select="jrx_standardentry.jrx_standardsonentry.id,"
					+ "jrx_standardentry.jrx_standardsonentry.jrx_sontext,"
					+ "jrx_standardentry.jrx_standardsonentry.jrx_sonname,"
					+ "jrx_standardentry.jrx_standardsonentry.jrx_entrysonscore,"
					+ "jrx_standardentry.jrx_standardsonentry.jrx_sonscoreway,"
					+ "jrx_standardentry.jrx_standardsonentry.jrx_sonstandard,"
					+ "jrx_standardentry.jrx_standardsonentry.jrx_sonscore";
			DynamicObjectCollection entrycol=QueryServiceHelper.query("jrx_scorestandard", select,new QFilter[] {filter});
			
			for(int i=0;i<entrycol.size();i++) {
				DynamicObject obj=entrycol.get(i);
				if(obj.get("jrx_standardentry.jrx_standardsonentry.id").equals(id)) {
					
					//返回前循环判断新插入的行与客户评定-行之间行用用name和standard相同，如果相同则不插入
					boolean same=false;
					DynamicObjectCollection entrys=this.getModel().getEntryEntity("jrx_assessentry");					
					// Every existing row is checked, including the one being filled. A row with
					// the same name and standard blocks the insert, and the notice appears once
					// for each duplicate found.
					for(int j=0;j<entrys.size();j++) {
						DynamicObject entry=entrys.get(j);
						Object jrx_name=entry.get("jrx_name");
						Object jrx_standard=entry.get("jrx_standard");
						if(jrx_name.equals(obj.get("jrx_standardentry.jrx_standardsonentry.jrx_sonname"))&&jrx_standard.equals(obj.get("jrx_standardentry.jrx_standardsonentry.jrx_sonstandard"))) {
							this.getView().showErrorNotification("不允许插入评分标准+指派名称相同的数据");
							same=true;
						}
					}					
					if(same==true) {
						return;//不进行插入
					}else {
						// With no row index given, these calls write to the entry's current row.
						// Note that jrx_score takes jrx_entrysonscore while jrx_entryscore, the
						// row maximum, takes jrx_sonscore.
						this.getModel().setValue("jrx_text",obj.get("jrx_standardentry.jrx_standardsonentry.jrx_sontext"));
						this.getModel().setValue("jrx_score",obj.get("jrx_standardentry.jrx_standardsonentry.jrx_entrysonscore"));
						this.getModel().setValue("jrx_name",obj.get("jrx_standardentry.jrx_standardsonentry.jrx_sonname"));
						this.getModel().setValue("jrx_entryscore",obj.get("jrx_standardentry.jrx_standardsonentry.jrx_sonscore"));
						this.getModel().setValue("jrx_standard",obj.get("jrx_standardentry.jrx_standardsonentry.jrx_sonstandard"));
						this.getModel().setValue("jrx_scoreway",obj.get("jrx_standardentry.jrx_standardsonentry.jrx_sonscoreway"));
						// Only one sub-entry row can match the chosen id, so the scan stops after
						// filling it.
						break;//执行到这一步就一定返回
					}
				}				
			}
		}
		
		
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without these registrations the click handler would never receive events from these two
		// fields.
		this.addClickListeners(new String[] {"jrx_customername"});
		this.addClickListeners(new String[] {"jrx_name"});
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName=e.getProperty().getName();		
		ChangeData[] changeSet=e.getChangeSet();

		// 输入实际得分，重新计算总分和评定结果
		if(propertyName.equals("jrx_getscore")) {
			// Only the first change in the set is examined for the range check.
			if(changeSet.length>0) {
				Object newValue=changeSet[0].getNewValue();//分录变化后的最新值
				int row=changeSet[0].getRowIndex();//分录变化的实际行
				
				if(newValue!=null) {//避免选中清空值时，未重新获取到值，保存时报错
					//判断获取到的实际得分是否超过了评分标准分
					Object entryscoreobj=this.getModel().getValue("jrx_entryscore",row);
					BigDecimal newvalue=BigDecimal.ZERO;
					if(newValue!=null) {
						newvalue=new BigDecimal(newValue.toString());
					}					
					BigDecimal entryscore=BigDecimal.ZERO;
					if(entryscoreobj!=null) {
						entryscore=new BigDecimal(entryscoreobj.toString());
					}
					
					if(newvalue.compareTo(entryscore)==1) {
						//如果超出标准的分值，获取实际得分强制更新为对应行的标准分
						this.getModel().setValue("jrx_getscore", this.getModel().getValue("jrx_entryscore",row),row);
						this.getView().showErrorNotification("不允许超出评分标准的分值");
					}
				}				
			}
			
			// Same summing and levelling as on save, so the total and level shown stay current
			// while the user types scores.
			DynamicObjectCollection entrycol=this.getModel().getEntryEntity("jrx_assessentry");
			double sumscore=0;//总分
			for(int i=0;i<entrycol.size();i++) {
				DynamicObject entry=entrycol.get(i);
				Object jrx_getscore=entry.get("jrx_getscore");
				if(jrx_getscore!=null) {
					sumscore=sumscore+Double.parseDouble(jrx_getscore.toString());
				}
			}
			this.getModel().setValue("jrx_resultscore", sumscore);
			if(sumscore>=90) {
				this.getModel().setValue("jrx_resultlevel", "A");
			}
			if(sumscore>=80&&sumscore<90) {
				this.getModel().setValue("jrx_resultlevel", "B");
			}
			if(sumscore<80) {
				this.getModel().setValue("jrx_resultlevel", "C");
			}
			
		}
		
		
		if(propertyName.equals("jrx_customername")) {
			// A chosen customer fills the name, market type, credit code, registered capital and
			// capital currency id; clearing the customer clears all five.
			if(changeSet.length>0&&changeSet[0].getNewValue()!=null) {
				Object newValue=changeSet[0].getNewValue();
				if(newValue!=null) {
					DynamicObject info=(DynamicObject)newValue;
					
					this.getModel().setValue("jrx_cusname", info.get("name"));
					
					this.getModel().setValue("jrx_markettype", info.get("jrx_markettype"));
					
					//委托人信息：客户对公信息的1)jrx_creditcode:统一社会信用代码,2)jrx_regcapitals:注册资本
					this.getModel().setValue("jrx_creditcode",info.get("societycreditcode"));
					
					this.getModel().setValue("jrx_regcapitals", info.get("regcapital"));
					
					this.getModel().setValue("jrx_curegcapital",info.get("curegcapital.id"));
				}
			}else {
				this.getModel().setValue("jrx_cusname", null);
				this.getModel().setValue("jrx_markettype", null);
				this.getModel().setValue("jrx_creditcode",null);
				this.getModel().setValue("jrx_regcapitals", null);
				this.getModel().setValue("jrx_curegcapital",null);				
			}
		}
		
		//选择客户档案时带出对应客户
		if(propertyName.equals("jrx_customerarchives")) {
			// Picking an archive sets the customer by its primary key, which in turn runs the
			// jrx_customername branch above to fill in the customer details.
			DynamicObject customerarchives=(DynamicObject)this.getModel().getValue("jrx_customerarchives");
			if(customerarchives!=null&&customerarchives.getDynamicObject("jrx_customer")!=null) {
				this.getModel().setValue("jrx_customername",customerarchives.getDynamicObject("jrx_customer").getPkValue());	
			}		
			
		}
		
		
	}

}
