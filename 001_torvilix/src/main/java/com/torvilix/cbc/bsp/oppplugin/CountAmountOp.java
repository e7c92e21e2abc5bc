/*
 * On save or submit, groups each bill's line amounts by contract month, then rebuilds the type "A"
 * rows of the month-total entry so that each month has one row. That row carries the month's own
 * total and the running total of all months up to and including it. Rows of other cost types are
 * kept, and the old "A" rows are removed before new ones are added, so repeating the operation
 * does not duplicate them.
 */
package com.torvilix.cbc.bsp.oppplugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * On save or submit, totals each bill's line amounts by contract month and replaces the type "A"
 * rows of jrx_monthtotalentity with one row per month.
 */
public class CountAmountOp extends AbstractOperationServicePlugIn {

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		String operationKey = e.getOperationKey();
		if ("save".equals(operationKey)||"submit".equals(operationKey)) {
			DynamicObject[] dataEntities = e.getDataEntities();
			for (DynamicObject dynamicObject : dataEntities) {
				//分录
				DynamicObjectCollection lineEntries = dynamicObject.getDynamicObjectCollection("jrx_lineentity");
				Map<Integer,BigDecimal> Contrctmonthmap = new HashMap<Integer,BigDecimal>();
				BigDecimal totalAmy = BigDecimal.ZERO;
				lineEntries.forEach(entry -> {
					// The month field must hold an integer value: a null value fails at toString,
					// and a non-numeric one makes Integer.valueOf throw.
					Integer month = Integer.valueOf(entry.get("jrx_contrctmonth").toString());
					BigDecimal contractamount = entry.getBigDecimal("jrx_decimalfield");
					//1、金额合计 -->合同的月度汇总统计
					if(Contrctmonthmap.containsKey(month)) {
						BigDecimal lastamt = Contrctmonthmap.get(month);
						Contrctmonthmap.put(month, lastamt.add(contractamount));
					}else {
						Contrctmonthmap.put(month, contractamount);
					}
					//实际销售额
					entry.getBigDecimal("jrx_saleamount");
					//回款额
					entry.getBigDecimal("jrx_collectionamount");
				});
				
				DynamicObjectCollection monthTotals = dynamicObject.getDynamicObjectCollection("jrx_monthtotalentity");
				// Walks backwards so that removing a row never shifts the index of a row not yet
				// checked.
				for (int i = monthTotals.size() - 1; i >= 0; i--) {
					if ("A".equals(monthTotals.get(i).getString("jrx_costtype"))) {
						monthTotals.remove(i);
					}
				}
				//2、计算方式--》方式A
				//(1)代入汇总的每月的合同金额
				Iterator<Integer> Cmiterator = Contrctmonthmap.keySet().iterator();
				while (Cmiterator.hasNext()) {
					Integer month = Cmiterator.next();
					BigDecimal amt = Contrctmonthmap.get(month);
					//3、月度累计--》求小于等于当前月的所有月的金额和
					BigDecimal tottalamttemp = BigDecimal.ZERO;
					// Scans every month again for each month, so the running total does not depend
					// on HashMap order; with 1→100, 2→20 and 3→50, month 2 gets 120 and month 3
					// gets 170.
					Iterator<Map.Entry<Integer, BigDecimal>> iterator = Contrctmonthmap.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<Integer, BigDecimal> next = iterator.next();
						Integer monthflag = next.getKey();
						BigDecimal value = next.getValue();
						if (monthflag.compareTo(month)<=0) {
							tottalamttemp = tottalamttemp.add(value);
						}
					}
					//赋值
					DynamicObject entry2dyo = dynamicObject.getDynamicObjectCollection("jrx_monthtotalentity").addNew();
					entry2dyo.set("jrx_totalmonth", month);
					entry2dyo.set("jrx_costtype", "A");
					entry2dyo.set("jrx_monthcosttotal", amt);
					entry2dyo.set("jrx_monthplantotal", tottalamttemp);
				}
			}
		}
	}
}
