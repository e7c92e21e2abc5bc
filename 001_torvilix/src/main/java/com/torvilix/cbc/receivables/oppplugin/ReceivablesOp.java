/*
 * Scores customers from a receivable-aging bill and keeps their customer archives in step with the
 * bill's audit state. On save, beforeExecuteOperationTransaction fills each entry row's market
 * type, aging total, score and A/B/C level. It uses that customer's totals across the bill's rows
 * and the latest jrx_customerassess record found by customer name. After audit, updataRecord adds
 * a history row tagged with the bill number to each distinct customer's archive, if one exists,
 * and sets the archive's result level. After unaudit, deleteRecord removes rows tagged with that
 * bill number and restores the earlier assess date.
 */
package com.torvilix.cbc.receivables.oppplugin;

import com.torvilix.cbd.common.util.CBDUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/*
 * 生成客户档案客审等级的信息 
 * */
public class ReceivablesOp extends AbstractOperationServicePlugIn{
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Keys added here are loaded into the data entities that later events receive, so the
		// audit and unaudit handlers can read the entry amounts, aging buckets, customer and bill
		// number.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("id");
		fieldKeys.add("jrx_entry");
		fieldKeys.add("jrx_customer");
		fieldKeys.add("jrx_receiveamount");
		fieldKeys.add("jrx_june");
		fieldKeys.add("jrx_september");
		fieldKeys.add("jrx_december");
		fieldKeys.add("jrx_oneyear");
		fieldKeys.add("jrx_twoyear");
		fieldKeys.add("jrx_threeyear");
		fieldKeys.add("jrx_fouryear");
		fieldKeys.add("jrx_fiveyear");
		fieldKeys.add("jrx_assess");
		fieldKeys.add("billno");
		fieldKeys.add("auditdate");
	}
	@Override
	public void beforeExecuteOperationTransaction(
			BeforeOperationArgs e) {
		// 保存时计算每行账龄合计及评分等级
		super.beforeExecuteOperationTransaction(e);
		String key=e.getOperationKey();
		DynamicObject[] data=e.getDataEntities();
		if("save".equals(key)) {
			// These are the aging columns used for both the customer-wide total and the row's own
			// jrx_sum; a null column adds nothing.
			String[] selects= {"jrx_january","jrx_march","jrx_june","jrx_september","jrx_december","jrx_oneyear","jrx_twoyear","jrx_threeyear","jrx_fouryear","jrx_fiveyear"};
			for(int h=0;h<data.length;h++) {
				DynamicObject info=data[h];
				DynamicObjectCollection entrycol=info.getDynamicObjectCollection("jrx_entry");
				for(int i=0;i<entrycol.size();i++) {
					BigDecimal receiveamount=BigDecimal.ZERO;//同一客户的应收金额之和
					BigDecimal sum=BigDecimal.ZERO;//同一客户的账龄合计之和
					DynamicObject entry=entrycol.get(i);
					Object customer=entry.get("jrx_customer");
					if(entry.get("jrx_customer")!=null) {
						DynamicObject customerinfo=(DynamicObject) customer;//基础资料
						entry.set("jrx_markettype", customerinfo.get("jrx_markettype"));//填充市场类型
					}
					BigDecimal jrx_sum=BigDecimal.ZERO;
					// This sums the receivable and the aging columns in selects over every row whose
					// customer equals this row's customer, read from the columns as they are now.
					for(int j=0;j<entrycol.size();j++) {
						DynamicObject jentry=entrycol.get(j);
						// A row with no customer is skipped here.
						if(jentry.get("jrx_customer")==null) {
							continue;
						}
						if(jentry.get("jrx_customer").equals(customer)) {
							receiveamount = receiveamount.add(new BigDecimal(jentry.get("jrx_receiveamount").toString()));
							for(int k=0;k<selects.length;k++) {
								if(jentry.get(selects[k])!=null) {
									sum=sum.add(new BigDecimal(jentry.get(selects[k]).toString()));
								}
							}
						}
					}
					
					// This is the row's own total of the same columns, apart from the other rows;
					// it is stored even when the row has no customer.
					for(int k=0;k<selects.length;k++) {
						if(entry.get(selects[k])!=null) {
							jrx_sum=jrx_sum.add(new BigDecimal(entry.get(selects[k]).toString()));
						}
					}
					entry.set("jrx_sum", jrx_sum);//计算每行账龄总和
					// A row without a customer gets only jrx_sum; no score or level is set for it.
					if(customer==null) {
						continue;
					}
				
					DynamicObject customerinfo=(DynamicObject) customer; //基础资料
					// Assessments are matched on the customer's name text rather than its id.
					QFilter filter = new QFilter("jrx_cusname", "=",customerinfo.get("name").toString());
					DynamicObject[] load = BusinessDataServiceHelper.load("jrx_customerassess", "createtime", new QFilter[]{filter});
					// id stays empty when no assessment matches, which leaves historyscore at zero
					// below.
					String id = "";
					Date date = new Date();
					for (int j = 0; j < load.length; j++) {
					        // The first record seeds the choice, and a later one replaces it only
					        // when strictly newer, so on a tie the earlier one in load order is
					        // kept.
					        if (j == 0) {
					          date = load[j].getDate("createtime");
					          id = load[j].getString("id");
					        } else if (load[j].getDate("createtime").compareTo(date) == 1) {
					          date = load[j].getDate("createtime");
					          id = load[j].getString("id");
					        } 
					 } 
					BigDecimal historyscore = BigDecimal.ZERO;
					if (!id.equals("")) {
					        // The first load fetched only createtime, so the chosen record is
					        // loaded again in full to read its score and entries.
					        DynamicObject assess = BusinessDataServiceHelper.loadSingle(id, "jrx_customerassess");
						        BigDecimal resultscore = assess.getBigDecimal("jrx_resultscore");
						        historyscore = resultscore;
						        DynamicObjectCollection assessentrycol = assess.getDynamicObjectCollection("jrx_assessentry");
						        for (int j = 0; j < assessentrycol.size(); j++) {
							        DynamicObject assessentry = assessentrycol.get(j);
							        // historyscore is the result score minus the 履约历史 item, i.e.
							        // the total without that item. If the item is absent,
							        // historyscore is the whole result score.
							        if (assessentry.getString("jrx_name").equals("履约历史")) {
								          historyscore = resultscore.subtract(assessentry.getBigDecimal("jrx_getscore"));
								          break;
							        } 
						        } 
					 } 
					// rate stays zero when the customer's receivable total is zero or negative,
					// and that counts as below 50%, which adds 15. Otherwise it is truncated to
					// two decimals: an aging sum of 300 over a receivable of 1000 gives 0.30.
					BigDecimal rate=new BigDecimal(BigInteger.ZERO); //回款比率
					if (receiveamount.compareTo( new BigDecimal(BigInteger.ZERO))==1){
						rate=sum.divide(receiveamount,2,BigDecimal.ROUND_FLOOR);
					
					}
					
					 BigDecimal finalscore = BigDecimal.ZERO;
				        // Example: historyscore 70 with rate 0.30 gives 85; with rate 0.60 the
				        // score stays 70.
				        if (rate.compareTo(new BigDecimal(0.50D)) == -1) {
				          //回款率 < 50%
				          finalscore = (new BigDecimal("15")).add(historyscore);
				        } else {
				          //回款率 >= 50%
				          finalscore = historyscore;
				        }
				        // The three level checks cover disjoint ranges: 90 and up is A, 80 up to
				        // 90 is B and below 80 is C, so exactly one sets jrx_resultlevel; 85 gives
				        // B.
				        entry.set("jrx_score", finalscore);
				        //评分等级
				        if (finalscore.compareTo(new BigDecimal("90")) != -1) {
				           //A类客户
					          entry.set("jrx_resultlevel",  "A");
				        }
				        if (finalscore.compareTo(new BigDecimal("80")) != -1 && finalscore.compareTo(new BigDecimal("90")) == -1) {
					          //B类客户
					          entry.set("jrx_resultlevel", "B");
				        }
				        if (finalscore.compareTo(new BigDecimal("80")) == -1) {
				          entry.set("jrx_resultlevel",  "C");
				        } 
				}
			}
			
		}
	}
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		String key =e.getOperationKey();
		DynamicObject[] data =e.getDataEntities();
		// Audit writes scores into customer archives and unaudit takes them back out; any other
		// operation key does nothing here.
		if("audit".equals(key)) {
			for(DynamicObject ent : data)
			 updataRecord(ent);
		}else if("unaudit".equals(key)) {
			for(DynamicObject ent :data)
				deleteRecord(ent);
		}

	}
	/*
	 * 创建客户档案的评分记录
	 * */
	private void  updataRecord(DynamicObject ent) {
		DynamicObjectCollection contractentry=ent.getDynamicObjectCollection("jrx_entry");//客户应收账款得评分和得分等级
		// The list is keyed by customer id string, so a customer on several rows is scored once,
		// from the totals of all its rows.
		List<String> lists=new ArrayList<String>();//存储已处理的客户
		for(DynamicObject con : contractentry) {
			if(lists.contains(con.getString("jrx_customer.id"))) {
				continue;
			}else {
				lists.add(con.getString("jrx_customer.id"));
			}
			
			QFilter recordqf=new QFilter("jrx_customer.id","=",con.get("jrx_customer.id"));//过滤以后的客户
			String field="jrx_assessdate,jrx_oldassessdate,jrx_resultlevel,jrx_everyday,jrx_month,jrx_enterprise,jrx_register,jrx_tax,jrx_facility,jrx_patent,jrx_administration,jrx_gover,jrx_cooperation,jrx_history,jrx_score,jrx_level,jrx_maxaccounttexts,jrx_billnumber";
			// Customers with no archive are skipped without error.
			DynamicObject customerarchives=BusinessDataServiceHelper.loadSingle("jrx_customerarchives", field,recordqf.toArray());//查询的客户档案
			if(customerarchives==null) {
				continue;
			}
			// The previous assess date is kept so deleteRecord can put it back on unaudit.
			customerarchives.set("jrx_oldassessdate", customerarchives.get("jrx_assessdate"));//老的审核时间，保存一下
			customerarchives.set("jrx_assessdate", new Date());//审核时间
			BigDecimal grade=new BigDecimal(BigInteger.ZERO);//履约历史得分
			BigDecimal receivable=new BigDecimal(BigInteger.ZERO);//应收
			BigDecimal overdue=new BigDecimal(BigInteger.ZERO);//逾期 
			for(DynamicObject contractent : contractentry) {
				// Overdue here counts the buckets jrx_june through jrx_fiveyear, fewer columns
				// than the save step's selects.
				if(con.get("jrx_customer.id").equals(contractent.get("jrx_customer.id"))){
					receivable=receivable.add(contractent.getBigDecimal("jrx_receiveamount"));//应收
					overdue = overdue.add(contractent.getBigDecimal("jrx_june")).add(contractent.getBigDecimal("jrx_september"))
							.add(contractent.getBigDecimal("jrx_december")).add(contractent.getBigDecimal("jrx_oneyear"))
							.add(contractent.getBigDecimal("jrx_twoyear")).add(contractent.getBigDecimal("jrx_threeyear"))
							.add(contractent.getBigDecimal("jrx_fouryear")).add(contractent.getBigDecimal("jrx_fiveyear"));
				}
				overdue.toBigInteger();
			}
		
			// The history grade is 25 with no overdue, 15 when overdue/receivable is below 0.50,
			// and 0 otherwise. The ratio is truncated to two decimals.
			if(overdue.compareTo(new BigDecimal(BigInteger.ZERO))==0) {
				
				grade=grade.add(new BigDecimal(25));
			}else {
				// Example: overdue 400 over receivable 1000 truncates to 0.40, which is below
				// 0.50, so grade is 15; overdue 600 gives 0.60 and grade 0. A positive overdue
				// with zero receivable also gives 0.
				if(receivable.compareTo(new BigDecimal(BigInteger.ZERO))==1 && overdue.divide(receivable,2,BigDecimal.ROUND_FLOOR).compareTo(new BigDecimal(0.50))==-1) {
					grade=grade.add(new BigDecimal(15));
				}else {
					grade=grade.add(new BigDecimal(BigInteger.ZERO));
				}
				
			}
			DynamicObjectCollection everyday=customerarchives.getDynamicObjectCollection("jrx_everyday");
			// One history row is added per audited bill and customer; which of its score fields
			// get filled depends on the assessments found below.
			DynamicObject addNew = everyday.addNew();//增行
			addNew.set("jrx_month", new Date());
			addNew.set("jrx_history", grade);//历史
			
			QFilter customerassessqf=new QFilter("jrx_customername.id", "=",con.get("jrx_customer.id"));//过滤分类评级的数据
			// Only assessments in billstatus C count, and they are matched by customer id, unlike
			// the save step's match by name.
			customerassessqf.and("billstatus","=","C");
			String	customerassessfield="billno,jrx_customername,auditdate,jrx_bgyear,jrx_integerfield,jrx_assessentry,jrx_name,jrx_getscore" ;
			DynamicObject[] customerassess=BusinessDataServiceHelper.load("jrx_customerassess", customerassessfield,customerassessqf.toArray());
			//审核时间最近的一个
			if(customerassess.length>0) {
				DynamicObject custome=customerassess[0];
				if(customerassess.length>1) {
					for(int i=1;i<customerassess.length;i++) {
						// The candidate replaces the current choice whenever
						// CBDUtils.dateCompareTo returns true for the current and candidate audit
						// dates.
						if(CBDUtils.dateCompareTo(custome.getDate("auditdate"), customerassess[i].getDate("auditdate"))) {
							custome = customerassess[i];
						}
							
					}
				}
				
			// The averages cover every audited assessment of this customer that shares the chosen
			// one's jrx_bgyear and jrx_integerfield, not just the chosen one.
			QFilter	filters=new  QFilter("jrx_customername.id", "in",custome.get("jrx_customername.id"));
			filters.and("jrx_bgyear","=",custome.get("jrx_bgyear"));
			filters.and("jrx_integerfield","=",custome.get("jrx_integerfield"));
			filters.and("billstatus","in","C");
			DynamicObject[] load=BusinessDataServiceHelper.load("jrx_customerassess", "billno,jrx_assessentry.jrx_name,jrx_assessentry.jrx_getscore", filters.toArray());
					BigDecimal count=new BigDecimal(BigInteger.ZERO);//分数
					BigDecimal enterprise=new BigDecimal(BigInteger.ZERO);//企业性质
					BigDecimal register=new BigDecimal(BigInteger.ZERO);//注册资本
					BigDecimal  tax =new BigDecimal(BigInteger.ZERO);//税务评级
					BigDecimal  facility =new BigDecimal(BigInteger.ZERO);//设备先进
					BigDecimal   patent=new BigDecimal(BigInteger.ZERO);// 专利
					BigDecimal  administration =new BigDecimal(BigInteger.ZERO);//管理水平
					BigDecimal gover=new BigDecimal(BigInteger.ZERO);//公司治理
					BigDecimal cooperation=new BigDecimal(BigInteger.ZERO);//合作
					String bill=null;//所有得分单集合
					
					
					for(DynamicObject dynamicObject :load) {
						 bill=bill+" "+dynamicObject.getString("billno");//所有得分单集合
						DynamicObjectCollection assessentry=dynamicObject.getDynamicObjectCollection("jrx_assessentry");
						for(DynamicObject ass : assessentry) {
							// count leaves out 履约历史 because that part of the score is replaced by
							// grade, which is computed from this bill's amounts.
							if (!"履约历史".equals(ass.get("jrx_name"))) {
								count = count.add(ass.getBigDecimal("jrx_getscore"));//总分数,去除履约历史
							}
							
							if("企业性质".equals(ass.get("jrx_name"))) {
								enterprise=enterprise.add(ass.getBigDecimal("jrx_getscore"));
							}
							if("注册资本".equals(ass.get("jrx_name"))) {
								register=register.add(ass.getBigDecimal("jrx_getscore"));
							}
							if("税务评级".equals(ass.get("jrx_name"))) {
								tax=tax.add(ass.getBigDecimal("jrx_getscore"));
							}
							if("设备先进水平".equals(ass.get("jrx_name"))) {
								facility=facility.add(ass.getBigDecimal("jrx_getscore"));
							}
							if("专利水平".equals(ass.get("jrx_name"))) {
								patent=patent.add(ass.getBigDecimal("jrx_getscore"));
							}
							if("管理水平".equals(ass.get("jrx_name"))) {
								administration=administration.add(ass.getBigDecimal("jrx_getscore"));
							}
							if("公司治理".equals(ass.get("jrx_name"))) {
								gover=gover.add(ass.getBigDecimal("jrx_getscore"));
							}
							if("合作历史".equals(ass.get("jrx_name"))) {
								cooperation=cooperation.add(ass.getBigDecimal("jrx_getscore"));
							}
						}
						
					}
					
						// Each item is averaged over all loaded assessments, using rounding mode 2
						// (ceiling). Items whose sum is not positive stay unset.
						if(enterprise.compareTo(new BigDecimal(BigInteger.ZERO))>0) {
							// divide with only a RoundingMode keeps the sum's scale: a sum of 19
							// over two assessments is 9.5, which rounds up to 10, while 19.00
							// would give 9.50.
							enterprise=enterprise.divide(new BigDecimal(load.length),RoundingMode.CEILING);
							addNew.set("jrx_enterprise", enterprise);//企业性质
						}
						if(register.compareTo(new BigDecimal(BigInteger.ZERO))>0) {
							register=register.divide(new BigDecimal(load.length),RoundingMode.CEILING);
							addNew.set("jrx_register", register);//注册资本
						}
						if(tax.compareTo(new BigDecimal(BigInteger.ZERO))>0) {
							tax=tax.divide(new BigDecimal(load.length),RoundingMode.CEILING);
							addNew.set("jrx_tax", tax);//税务评级
						}
						if(facility.compareTo(new BigDecimal(BigInteger.ZERO))>0) {
							facility=facility.divide(new BigDecimal(load.length),RoundingMode.CEILING);
							addNew.set("jrx_facility", facility);
						}
						if(patent.compareTo(new BigDecimal(BigInteger.ZERO))>0) {
							patent=patent.divide(new BigDecimal(load.length),RoundingMode.CEILING);
							addNew.set("jrx_patent", patent);
						}
						if(administration.compareTo(new BigDecimal(BigInteger.ZERO))>0) {
							administration=administration.divide(new BigDecimal(load.length),RoundingMode.CEILING);
							addNew.set("jrx_administration", administration);
						}
						if(gover.compareTo(new BigDecimal(BigInteger.ZERO))>0) {
							gover=gover.divide(new BigDecimal(load.length),RoundingMode.CEILING);
							addNew.set("jrx_gover", gover);
						}
						if(cooperation.compareTo(new BigDecimal(BigInteger.ZERO))>0) {
							cooperation=cooperation.divide(new BigDecimal(load.length),RoundingMode.CEILING);
							addNew.set("jrx_cooperation", cooperation);
						}
						
						if(count.compareTo(new BigDecimal(BigInteger.ZERO))>0) {
							// Example: item totals of 150 over two assessments give 75.00, and
							// adding grade 15 makes 90.00, so the level is A with a 12-month
							// limit; 85.00 would give B and 9 months.
							count=count.divide(new BigDecimal(load.length),2,BigDecimal.ROUND_FLOOR);//平均分
							count=count.add(grade);
							addNew.set("jrx_score", count);//分数
						if(count.compareTo(new BigDecimal(90))!=-1) {//A
							customerarchives.set("jrx_resultlevel","A");
							addNew.set("jrx_level", "A");
							addNew.set("jrx_maxaccounttexts","12个月" );
						}else if(count.compareTo(new BigDecimal(90))==-1 && count.compareTo(new BigDecimal(80))!=-1 ) {//B
							customerarchives.set("jrx_resultlevel","B");
							addNew.set("jrx_level", "B");
							addNew.set("jrx_maxaccounttexts","9个月" );
						}else if(count.compareTo(new BigDecimal(80))==-1) {//C
							customerarchives.set("jrx_resultlevel","C");
							addNew.set("jrx_level", "C");
							addNew.set("jrx_maxaccounttexts","6个月" );
						}
					} else {
							// With no positive item score, the customer is rated C with a 6-month
							// limit and no jrx_score is set on the row.
							customerarchives.set("jrx_resultlevel","C");
							addNew.set("jrx_level", "C");
							addNew.set("jrx_maxaccounttexts","6个月" );
					}
						// The bill number tags the row so deleteRecord can find it on unaudit.
						addNew.set("jrx_billnumber", ent.get("billno"));
			}else {
				// With no audited assessment, the level is C and only jrx_history carries a score.
				customerarchives.set("jrx_resultlevel","C");//最终的等级
				addNew.set("jrx_level", "C");
				addNew.set("jrx_maxaccounttexts","6个月" );
				addNew.set("jrx_billnumber", ent.get("billno"));
			}
			// Each customer's archive is saved separately, inside the loop.
			SaveServiceHelper.save(new DynamicObject[] {customerarchives});
		}
	}
	/*
	 * 反审核删除评分中的数据
	 * */
	private void deleteRecord(DynamicObject ent) {
		DynamicObjectCollection contractentry=ent.getDynamicObjectCollection("jrx_entry");//客户应收账款得评分和得分等级
		
		// Rows are not deduplicated here, so a customer on several rows has its archive loaded and
		// saved once per row.
		for(DynamicObject con : contractentry) {
			QFilter recordqf=new QFilter("jrx_customer.id","=",con.get("jrx_customer.id"));//过滤以后的客户
			String field="jrx_assessdate,jrx_oldassessdate,jrx_resultlevel,jrx_everyday,jrx_month,jrx_enterprise,jrx_register,jrx_tax,jrx_facility,jrx_patent,jrx_administration,jrx_gover,jrx_cooperation,jrx_history,jrx_score,jrx_level,jrx_maxaccounttexts,jrx_billnumber";
			DynamicObject customerarchives=BusinessDataServiceHelper.loadSingle("jrx_customerarchives", field, recordqf.toArray());//查询的客户档案
			if(customerarchives != null) {
				
				 if(customerarchives.get("jrx_oldassessdate")!=null) {//老的审核时间不为空，删除赋值一下
					customerarchives.set("jrx_assessdate", customerarchives.get("jrx_oldassessdate"));
				}
				 
				DynamicObjectCollection everyday=customerarchives.getDynamicObjectCollection("jrx_everyday");
				for(int i=0;i<everyday.size();i++) {
					DynamicObject evt=everyday.get(i);
					// History rows tagged with this bill's number are the ones updataRecord added
					// when the bill was audited.
					if(evt.get("jrx_billnumber").equals(ent.get("billno"))) {
						everyday.remove(i);
					}
				}
				
				// The archive is saved even when no row matched.
				SaveServiceHelper.save(new DynamicObject[] {customerarchives});	 
			}

		}
		
	}
}
