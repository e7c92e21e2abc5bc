/*
 * On audit, computes each record's jrx_sum from the evaluation totals of its two work entries,
 * using a formula picked by assessment type and organisation type, and then saves the records. On
 * save and submit, a validator checks the weight totals of the same two entries. Both paths sum an
 * entry column through getWeightaSum, and onPreparePropertys loads the fields they read or write.
 */
package com.torvilix.cbc.bsp.oppplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OrgMonthForecastOp extends AbstractOperationServicePlugIn {

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		String key = e.getOperationKey();
		if("audit".equals(key)) {
			// BigDecimal.valueOf(double) goes through Double.toString, so these hold exactly 0.15,
			// 0.9, 0.45 and 0.8.
			BigDecimal big015 = BigDecimal.valueOf(0.15);
			BigDecimal big09 = BigDecimal.valueOf(0.9);
			BigDecimal big045 = BigDecimal.valueOf(0.45);
			BigDecimal big08 = BigDecimal.valueOf(0.8);	
			DynamicObject[] data = e.getDataEntities();
			for (DynamicObject obj : data) {
				String assesstype = obj.getString("jrx_assesstype");
				String orgtype = obj.getString("jrx_orgtype");
				//工作A
				BigDecimal weighta = getWeightaSum(obj.getDynamicObjectCollection("jrx_entryentity"),"jrx_evaluatea");
				//工作B
				BigDecimal weightb = getWeightaSum(obj.getDynamicObjectCollection("jrx_entryentityb"),"jrx_evaluateb");
				if((assesstype.equals("0")||assesstype.equals("1")) && orgtype.equals("1")) {
					// The result is rounded to two decimals, half up: A=60 and B=90 give
					// (60+13.5)/0.9 = 81.666..., which is stored as 81.67.
					BigDecimal sum = weighta.add(weightb.multiply(big015)).divide(big09,2,RoundingMode.HALF_UP);
					obj.set("jrx_sum", sum);
				}
				if((assesstype.equals("0")||assesstype.equals("1")) && orgtype.equals("0")) {
					// Example: A=30 and B=80 give (30+36)/0.8 = 82.50.
					BigDecimal sum = weighta.add(weightb.multiply(big045)).divide(big08,2,RoundingMode.HALF_UP);
					obj.set("jrx_sum", sum);
				}
				// Type "2" adds the party-building score without dividing or rounding; any type
				// and org pair that none of the four branches matches leaves jrx_sum untouched.
				if(assesstype.equals("2") && orgtype.equals("1")) {
					BigDecimal sum = weighta.add(weightb.multiply(big015));
					obj.set("jrx_sum", sum.add(obj.getBigDecimal("jrx_partybuilding")));
				}
				if(assesstype.equals("2") && orgtype.equals("0")) {
					BigDecimal sum = weighta.add(weightb.multiply(big045));
					obj.set("jrx_sum", sum.add(obj.getBigDecimal("jrx_partybuilding")).add(obj.getBigDecimal("jrx_satisfaction")));
				}
			}
			// Persists the recalculated sums for every record of the operation.
			SaveServiceHelper.save(data);
		}
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				String key = this.getOperateKey();
				if("save".equals(key) || "submit".equals(key)) {
					ExtendedDataEntity[] data = this.getDataEntities();
					BigDecimal big35 = new BigDecimal(35);
					BigDecimal big75 = new BigDecimal(75);
					BigDecimal big100 = new BigDecimal(100);
					for (ExtendedDataEntity entity : data) {
						DynamicObject dataEntity = entity.getDataEntity();
						String orgtype = dataEntity.getString("jrx_orgtype");
						BigDecimal weighta = getWeightaSum(dataEntity.getDynamicObjectCollection("jrx_entryentity"),"jrx_weighta");
						BigDecimal weightb = getWeightaSum(dataEntity.getDynamicObjectCollection("jrx_entryentityb"),"jrx_weightb");
						// compareTo ignores scale, so 35.00 passes; one record can collect several
						// error messages.
						if(orgtype.equals("0") && weighta.compareTo(big35)!= 0) {
							this.addErrorMessage(entity, "部门分类为成本中心，权重合计必须等于35");
						}
						if(orgtype.equals("1") && weighta.compareTo(big75)!= 0) {
							this.addErrorMessage(entity, "“部门分类为利润中心，权重合计必须等于75");
						}
						if(weightb.compareTo(big100)!= 0) {
							this.addErrorMessage(entity, "工作权重合计必须等于100");
						}
					}
				}	
			}
			
		});
	}
	
	/**
	 * Adds up the named decimal field over all rows; an empty collection gives zero, and a row
	 * with a null value would make add throw.
	 */
	public BigDecimal getWeightaSum(DynamicObjectCollection entryEntity,String weightaName) {
		List<BigDecimal> collect = entryEntity.stream().map(ent -> ent.getBigDecimal(weightaName)).collect(Collectors.toList());
		BigDecimal sum = BigDecimal.ZERO;
		for (BigDecimal value : collect) {
			sum = sum.add(value);
		}
		return sum;
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();	
		// Declares the fields that the methods above read and write so they are loaded for the
		// operation, including the weight and evaluation fields of the entry rows.
		fieldKeys.add("jrx_orgtype");
		fieldKeys.add("jrx_weighta");
		fieldKeys.add("jrx_weightb");
		fieldKeys.add("jrx_evaluatea");
		fieldKeys.add("jrx_evaluateb");
		fieldKeys.add("jrx_assesstype");
		fieldKeys.add("jrx_partybuilding");
		fieldKeys.add("jrx_satisfaction");	
		fieldKeys.add("jrx_sum");	
		super.onPreparePropertys(e);
	}

}
