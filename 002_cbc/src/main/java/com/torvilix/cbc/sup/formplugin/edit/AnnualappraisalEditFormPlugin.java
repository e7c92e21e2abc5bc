/*
 * Builds a per-supplier annual appraisal table from supplier evaluation bills, plus form-level
 * ratios across all suppliers. On new data, afterCreateNewData preselects the evaluation period
 * named after the previous calendar year and calls queryData. A change to the period condition
 * also calls queryData. queryData resets the running totals, finds each distinct supplier on
 * matching evaluations and calls surface once per supplier. surface fills one entry row and adds
 * that supplier's contract counts into the shared fields, which queryData then turns into ratios.
 * The year held in date decides how surface weights scores.
 */
package com.torvilix.cbc.sup.formplugin.edit;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class AnnualappraisalEditFormPlugin extends AbstractFormPlugin{
	/**
	 * Count of contract lines whose evaluation met the delivery-capacity threshold in surface;
	 * reset in queryData before each rebuild.
	 */
	BigDecimal delivery = new BigDecimal(BigInteger.ZERO);
	/**
	 * Count of contract lines whose evaluation met the product-quality threshold in surface.
	 */
	BigDecimal percentofpass = new BigDecimal(BigInteger.ZERO);
	/**
	 * Count of every contract line seen across all suppliers; the denominator for both form-level
	 * ratios.
	 */
	BigDecimal percentofpasssum = new BigDecimal(BigInteger.ZERO);
	/**
	 * Appraisal year set in afterCreateNewData; surface uses the 0.34/0.66 blended weighting only
	 * when it is 2023 or later.
	 */
	int date;
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Date.getYear returns years since 1900, so adding 1899 gives the previous calendar year:
		// in 2024 getYear is 124, and 124 + 1899 = 2023.
		int year = new Date().getYear()+1899;
		date = year;
		QFilter filter = new QFilter("name", QCP.equals, String.valueOf(year));
		DynamicObject jrxPeriod = BusinessDataServiceHelper.loadSingle("jrx_period", "id", filter.toArray());
		// If no period bears that name, the condition stays empty and queryData then loads
		// evaluations from every period.
		if(jrxPeriod != null){
			this.getModel().setValue("jrx_periodcondition", new Long[] {jrxPeriod.getLong("id")});
		}
		// Runs after date is set, because surface reads it to choose the weighting.
		queryData();
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		
		// Any edit to the period selection rebuilds the whole table and all totals.
		if ("jrx_periodcondition".equals(name)) {
			queryData();
		}
	}
	private void queryData(){
		// Clearing the entry first keeps a rebuild from appending duplicate supplier rows.
		this.getModel().deleteEntryData("jrx_entryentity");
		// totals are recomputed from scratch on every query
		delivery = new BigDecimal(BigInteger.ZERO);
		percentofpass = new BigDecimal(BigInteger.ZERO);
		percentofpasssum = new BigDecimal(BigInteger.ZERO);
		// Summary fields are zeroed so they keep no stale values when the guarded setValue calls
		// below are skipped.
		this.getModel().setValue("jrx_delivery", new BigDecimal(BigInteger.ZERO));
		this.getModel().setValue("jrx_deliverycount", new BigDecimal(BigInteger.ZERO));
		this.getModel().setValue("jrx_percentofpass", new BigDecimal(BigInteger.ZERO));
		this.getModel().setValue("jrx_percentofpasscount", new BigDecimal(BigInteger.ZERO));
		this.getModel().setValue("jrx_contractsum", new BigDecimal(BigInteger.ZERO));
		
		// Only evaluations that name a supplier are counted.
		QFilter filter = QFilter.isNotNull("jrx_supplierfield");
		DynamicObjectCollection jrxPeriodcondition = (DynamicObjectCollection)this.getModel().getValue("jrx_periodcondition");
		List<Long> listid = new ArrayList<Long>();
		// With no period chosen, listid stays empty, and surface also skips its period filter, so
		// both queries stay consistent.
		if(!jrxPeriodcondition.isEmpty()){
			for(DynamicObject periodcondition:jrxPeriodcondition) {
				// The condition is a multi-select base-data field, so each selected period's id
				// sits under fbasedataid.
				listid.add(periodcondition.getLong("fbasedataid.id"));
			}
			filter.and("jrx_evaluationperiod.id",QCP.in,listid);
		}
		
		DynamicObjectCollection supevaluation = QueryServiceHelper.query("jrx_supevaluation", "jrx_supplierfield", filter.toArray());
		List<String> list = new ArrayList<String>();
		for(DynamicObject sup:supevaluation){
			// The contains check removes duplicate suppliers while keeping first-seen order, so
			// each supplier gets exactly one row.
			if(!list.contains(sup.getString("jrx_supplierfield"))){
				list.add(sup.getString("jrx_supplierfield"));
			}
		}
		for(String li:list){
			surface(li,listid);
		}
		// Ratio to four places: 3 delivery-qualified lines out of 4 contract lines gives 3 / 4 =
		// 0.7500. The positive check on the denominator avoids division by zero.
		if(delivery.compareTo(new BigDecimal(BigInteger.ZERO)) == 1 && percentofpasssum.compareTo(new BigDecimal(BigInteger.ZERO)) == 1){
			this.getModel().setValue("jrx_delivery", delivery.divide(percentofpasssum, 4, RoundingMode.HALF_UP));
			this.getModel().setValue("jrx_deliverycount", delivery);
		}
		if(percentofpass.compareTo(new BigDecimal(BigInteger.ZERO)) == 1 && percentofpasssum.compareTo(new BigDecimal(BigInteger.ZERO)) == 1){
			this.getModel().setValue("jrx_percentofpass", percentofpass.divide(percentofpasssum, 4, RoundingMode.HALF_UP));
		}
		// The raw counts are shown separately from the ratios and only when positive; otherwise
		// the zeros set earlier remain.
		if(percentofpass.compareTo(new BigDecimal(BigInteger.ZERO)) == 1){
			this.getModel().setValue("jrx_percentofpasscount", percentofpass);
		}
		if(percentofpasssum.compareTo(new BigDecimal(BigInteger.ZERO)) == 1){
			this.getModel().setValue("jrx_contractsum", percentofpasssum);
		}
	}
	private void surface(String id , List<Long> listid){
		// Each call creates one new row, and every value below is written to that row index.
		int row = this.getModel().createNewEntryRow("jrx_entryentity");
		this.getModel().setValue("jrx_suppliernumber", id, row);
		// The supplier value is parsed as a long id, so it must be a numeric string.
		QFilter filter = new QFilter("jrx_supplierfield.id", QCP.equals, Long.parseLong(id));
		if(!listid.isEmpty()){
			filter.and("jrx_evaluationperiod.id",QCP.in,listid);
		}
		String fields = "id,"
				+ "billno,"
				+ "jrx_applicant,"
				+ "org,"
				+ "jrx_evaluationperiod,"
				+ "jrx_supclassification,"
				+ "jrx_entryentity,"
				+ "jrx_contract,"
				+ "jrx_entryentity1,"
				+ "jrx_esrocriteriacontent,"
				+ "jrx_escorevalue,"
				+ "jrx_decimalfield,"
				+ "jrx_lawassessment,"
				+ "jrx_mark";
		// Full objects are loaded, not a flat query, because the score, deduction and contract
		// entry collections are read below.
		DynamicObject[] supevaluation = BusinessDataServiceHelper.load("jrx_supevaluation", fields, filter.toArray());
		BigDecimal serve = new BigDecimal(BigInteger.ZERO);
		BigDecimal price = new BigDecimal(BigInteger.ZERO);
		BigDecimal capacity = new BigDecimal(BigInteger.ZERO);
		BigDecimal quality = new BigDecimal(BigInteger.ZERO);
		BigDecimal solve = new BigDecimal(BigInteger.ZERO);
		BigDecimal honour = new BigDecimal(BigInteger.ZERO);
		BigDecimal exploit = new BigDecimal(BigInteger.ZERO);
		BigDecimal lawassessment = new BigDecimal(BigInteger.ZERO);
		// These strings gather one value per evaluation or contract, each followed by a comma;
		// they stay empty when nothing matches.
		String number = "";
		String appraiser = "";
		String org = "";
		String contractnumber = "";
		String contractname = "";
		BigDecimal contractsum = new BigDecimal(BigInteger.ZERO);
		for (DynamicObject supev :supevaluation) {
			number = number+supev.getString("billno")+",";
			if(supev.getDynamicObject("jrx_applicant") != null){
				appraiser = appraiser+supev.getDynamicObject("jrx_applicant").getString("name")+",";
			}
			if(supev.getDynamicObject("org") != null){
				org = org+supev.getDynamicObject("org").getString("name")+",";
			}
			// Threshold flags are per evaluation; they are used only for this evaluation's
			// contract lines further down.
			boolean delivery2 = false;
			boolean percentofpass2 = false;
			//评分
			DynamicObjectCollection entryentity1 = supev.getDynamicObjectCollection("jrx_entryentity1");
			for (DynamicObject ent :entryentity1) {
				if ("公司服务".equals(ent.getString("jrx_esrocriteriacontent"))) {
					// From 2023 each score blends the two values: escorevalue 30 and decimalfield
					// 20 give 30 × 0.34 + 20 × 0.66 = 10.2 + 13.2 = 23.4. Earlier years add
					// escorevalue alone.
					if(date >= 2023){
						if(ent.getBigDecimal("jrx_escorevalue")!=null){
							serve = serve.add(ent.getBigDecimal("jrx_escorevalue").multiply(new BigDecimal(0.34)));
						}
						if(ent.getBigDecimal("jrx_decimalfield")!=null){
							serve = serve.add(ent.getBigDecimal("jrx_decimalfield").multiply(new BigDecimal(0.66)));
						}
					}else{
						if(ent.getBigDecimal("jrx_escorevalue")!=null){
							serve = serve.add(ent.getBigDecimal("jrx_escorevalue"));
						}
					}
				}
				if ("产品价格".equals(ent.getString("jrx_esrocriteriacontent"))) {
					if(date >= 2023){
						if(ent.getBigDecimal("jrx_escorevalue")!=null){
							price = price.add(ent.getBigDecimal("jrx_escorevalue").multiply(new BigDecimal(0.34)));
						}
						if(ent.getBigDecimal("jrx_decimalfield")!=null){
							price = price.add(ent.getBigDecimal("jrx_decimalfield").multiply(new BigDecimal(0.66)));
						}
					}else{
						if(ent.getBigDecimal("jrx_escorevalue")!=null){
							price = price.add(ent.getBigDecimal("jrx_escorevalue"));
						}
					}
				}
				if ("交付能力".equals(ent.getString("jrx_esrocriteriacontent"))) {
					// total always uses the blended weighting, in either year branch. It is only
					// used to decide the delivery flag; capacity gets the year-specific amount.
					BigDecimal total = new BigDecimal(0);
					if(date >= 2023){
						if(ent.getBigDecimal("jrx_escorevalue")!=null){
							capacity = capacity.add(ent.getBigDecimal("jrx_escorevalue").multiply(new BigDecimal(0.34)));
							
							total = total.add(ent.getBigDecimal("jrx_escorevalue").multiply(new BigDecimal(0.34)));
						}
						if(ent.getBigDecimal("jrx_decimalfield")!=null){
							capacity = capacity.add(ent.getBigDecimal("jrx_decimalfield").multiply(new BigDecimal(0.66)));
							
							total = total.add(ent.getBigDecimal("jrx_decimalfield").multiply(new BigDecimal(0.66)));
						}
					}else{
						if(ent.getBigDecimal("jrx_escorevalue")!=null){
							capacity = capacity.add(ent.getBigDecimal("jrx_escorevalue"));
							total = total.add(ent.getBigDecimal("jrx_escorevalue").multiply(new BigDecimal(0.34)));
						}
						if(ent.getBigDecimal("jrx_decimalfield")!=null){
							total = total.add(ent.getBigDecimal("jrx_decimalfield").multiply(new BigDecimal(0.66)));
						}
					}
					// A blended delivery total of 13 or more marks this evaluation's contract
					// lines as delivery-qualified.
					if(total.compareTo(new BigDecimal(13)) != -1){
						delivery2 = true;
					}
				}
				if ("产品质量".equals(ent.getString("jrx_esrocriteriacontent"))) {
					BigDecimal total = new BigDecimal(0);
					if(date >= 2023){
						if(ent.getBigDecimal("jrx_escorevalue")!=null){
							quality = quality.add(ent.getBigDecimal("jrx_escorevalue").multiply(new BigDecimal(0.34)));
							total = total.add(ent.getBigDecimal("jrx_escorevalue").multiply(new BigDecimal(0.34)));
						}
						if(ent.getBigDecimal("jrx_decimalfield")!=null){
							quality = quality.add(ent.getBigDecimal("jrx_decimalfield").multiply(new BigDecimal(0.66)));
							total = total.add(ent.getBigDecimal("jrx_decimalfield").multiply(new BigDecimal(0.66)));
						}
					}else{
						if(ent.getBigDecimal("jrx_escorevalue")!=null){
							quality = quality.add(ent.getBigDecimal("jrx_escorevalue"));
							total = total.add(ent.getBigDecimal("jrx_escorevalue").multiply(new BigDecimal(0.34)));
						}
						if(ent.getBigDecimal("jrx_decimalfield")!=null){
							total = total.add(ent.getBigDecimal("jrx_decimalfield").multiply(new BigDecimal(0.66)));
						}
					}
					// A blended quality total of 10 or more marks this evaluation's contract lines
					// as quality-qualified.
					if(total.compareTo(new BigDecimal(10)) != -1){
						percentofpass2 = true;
					}
				}
				if ("解决问题能力".equals(ent.getString("jrx_esrocriteriacontent"))) {
					if(date >= 2023){
						if(ent.getBigDecimal("jrx_escorevalue")!=null){
							solve = solve.add(ent.getBigDecimal("jrx_escorevalue").multiply(new BigDecimal(0.34)));
						}
						if(ent.getBigDecimal("jrx_decimalfield")!=null){
							solve = solve.add(ent.getBigDecimal("jrx_decimalfield").multiply(new BigDecimal(0.66)));
						}
					}else{
						if(ent.getBigDecimal("jrx_escorevalue")!=null){
							solve = solve.add(ent.getBigDecimal("jrx_escorevalue"));
						}
					}
				}
				if ("合同履约能力".equals(ent.getString("jrx_esrocriteriacontent"))) {
					if(date >= 2023){
						if(ent.getBigDecimal("jrx_escorevalue")!=null){
							honour = honour.add(ent.getBigDecimal("jrx_escorevalue").multiply(new BigDecimal(0.34)));
						}
						if(ent.getBigDecimal("jrx_decimalfield")!=null && date >= 2023){
							honour = honour.add(ent.getBigDecimal("jrx_decimalfield").multiply(new BigDecimal(0.66)));
						}
					}else{
						if(ent.getBigDecimal("jrx_escorevalue")!=null){
							honour = honour.add(ent.getBigDecimal("jrx_escorevalue"));
						}
					}
				}
				if ("产品开发能力".equals(ent.getString("jrx_esrocriteriacontent"))) {
					if(date >= 2023){
						if(ent.getBigDecimal("jrx_escorevalue")!=null){
							exploit = exploit.add(ent.getBigDecimal("jrx_escorevalue").multiply(new BigDecimal(0.34)));
						}
						if(ent.getBigDecimal("jrx_decimalfield")!=null && date >= 2023){
							exploit = exploit.add(ent.getBigDecimal("jrx_decimalfield").multiply(new BigDecimal(0.66)));
						}
						
					}else{
						if(ent.getBigDecimal("jrx_escorevalue")!=null){
							exploit = exploit.add(ent.getBigDecimal("jrx_escorevalue"));
						}
					}
				}
			}
			//扣分项
			DynamicObjectCollection jrxLawassessment = supev.getDynamicObjectCollection("jrx_lawassessment");
			// Deduction marks are summed as stored and later added into the overall total.
			for (DynamicObject lawassessm :jrxLawassessment) {
				if(lawassessm.getBigDecimal("jrx_mark")!=null){
					lawassessment = lawassessment.add(lawassessm.getBigDecimal("jrx_mark"));
				}
			}
			//合同
			DynamicObjectCollection entryentity = supev.getDynamicObjectCollection("jrx_entryentity");
			// Only lines with a contract count toward the shared fields, and each line is counted
			// once per evaluation that lists it.
			for (DynamicObject ent :entryentity) {
				if(ent.getDynamicObject("jrx_contract")!=null){
					contractnumber = contractnumber+ent.getDynamicObject("jrx_contract").getString("number")+",";
					contractname = contractname+ent.getDynamicObject("jrx_contract").getString("name")+",";
					contractsum = contractsum.add(ent.getDynamicObject("jrx_contract").getBigDecimal("jrx_cstax"));
					if(percentofpass2){
						percentofpass = percentofpass.add(new BigDecimal(1));
					}
					if(delivery2){
						delivery = delivery.add(new BigDecimal(1));
					}
					// Every contract line raises the denominator, whether or not either flag was
					// set.
					percentofpasssum = percentofpasssum.add(new BigDecimal(1));
				}
			}
			//供应商等级和评估周期
			this.getModel().setValue("jrx_classificationnew", supev.get("jrx_supclassification"),row);
			this.getModel().setValue("jrx_period", supev.get("jrx_evaluationperiod"),row);
			
		}
		this.getModel().setValue("jrx_number", number,row);
		this.getModel().setValue("jrx_appraiser", appraiser,row);
		this.getModel().setValue("jrx_org", org,row);
		// Each category is averaged over the number of evaluations loaded: serve 46.8 over 2
		// evaluations gives 23.40. A positive sum means at least one evaluation was loaded, so the
		// divisor is never zero here.
		if(serve.compareTo(new BigDecimal(BigInteger.ZERO)) == 1){
			this.getModel().setValue("jrx_serve", serve.divide(new BigDecimal(supevaluation.length), 2, RoundingMode.HALF_UP),row);
		}
		if(price.compareTo(new BigDecimal(BigInteger.ZERO)) == 1){
			this.getModel().setValue("jrx_price", price.divide(new BigDecimal(supevaluation.length), 2, RoundingMode.HALF_UP),row);
		}
		if(capacity.compareTo(new BigDecimal(BigInteger.ZERO)) == 1){
			this.getModel().setValue("jrx_capacity", capacity.divide(new BigDecimal(supevaluation.length), 2, RoundingMode.HALF_UP),row);
		}
		if(quality.compareTo(new BigDecimal(BigInteger.ZERO)) == 1){
			this.getModel().setValue("jrx_quality", quality.divide(new BigDecimal(supevaluation.length), 2, RoundingMode.HALF_UP),row);
		}
		if(honour.compareTo(new BigDecimal(BigInteger.ZERO)) == 1){
			this.getModel().setValue("jrx_honour", honour.divide(new BigDecimal(supevaluation.length), 2, RoundingMode.HALF_UP),row);
		}
		if(exploit.compareTo(new BigDecimal(BigInteger.ZERO)) == 1){
			this.getModel().setValue("jrx_exploit", exploit.divide(new BigDecimal(supevaluation.length), 2, RoundingMode.HALF_UP),row);
		}
		if(solve.compareTo(new BigDecimal(BigInteger.ZERO)) == 1){
			this.getModel().setValue("jrx_solve", solve.divide(new BigDecimal(supevaluation.length), 2, RoundingMode.HALF_UP),row);
		}
		if(lawassessment.compareTo(new BigDecimal(BigInteger.ZERO)) == 1){
			this.getModel().setValue("jrx_lawassessment", lawassessment.divide(new BigDecimal(supevaluation.length), 2, RoundingMode.HALF_UP),row);
		}
		// The overall score is the eight totals added together and averaged over the evaluations.
		// It is set only when positive, so a supplier with no scores gets no sum or grade.
		if((serve.add(price).add(capacity).add(quality).add(honour).add(exploit).add(solve).add(lawassessment)).compareTo(new BigDecimal(BigInteger.ZERO)) == 1){
			BigDecimal sum = serve.add(price).add(capacity).add(quality).add(honour).add(exploit).add(solve).add(lawassessment).divide(new BigDecimal(supevaluation.length), 2, RoundingMode.HALF_UP);
			this.getModel().setValue("jrx_sum", sum,row);
			// Grade bands are inclusive at the lower bound: 90 and above is the first grade, 80 to
			// below 90 the second, 60 to below 80 the third, and anything lower the last. For
			// example, 85.50 falls in the second band.
			if (sum.compareTo(new BigDecimal(90)) != -1) {
				this.getModel().setValue("jrx_gradenew", "优秀",row);
			} else if (sum.compareTo(new BigDecimal(80)) != -1) {
				this.getModel().setValue("jrx_gradenew", "良好",row);
			} else if (sum.compareTo(new BigDecimal(60)) != -1) {
				this.getModel().setValue("jrx_gradenew", "达标",row);
			} else{
				this.getModel().setValue("jrx_gradenew", "不达标",row);
			}
		}
		this.getModel().setValue("jrx_contractno", contractnumber,row);
		this.getModel().setValue("jrx_contractname", contractname,row);
		this.getModel().setValue("jrx_contractmoney", contractsum,row);
		
		//qualified判断
		DynamicObject supplier = (DynamicObject) this.getModel().getValue("jrx_suppliernumber", row);
		if(supplier!=null){
			//C级qualified设置 A
			if("C".equals(supplier.get("jrx_supclassification"))){
				this.getModel().setValue("jrx_qualified", "A",row);
			}else{
				this.getModel().setValue("jrx_qualified", "B",row);
			}
			
				
		}
	}
}
