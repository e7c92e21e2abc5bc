/*
 * Keeps a pay record's employee details and its total up to date. Choosing jrx_staffname fills the
 * job number and the org from the user record. After the updata operation, the loaded jrx_payquery
 * records each get jrx_total recomputed as the sum of seven pay and insurance components and are
 * saved. During import, rows are matched to users by job number: initImportData puts the user id
 * into the staff reference, afterImportData cancels rows whose number matches no user, and
 * beforeImportData totals the components held in the form model.
 */
package com.torvilix.cbc.hr.formplugin.edit;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PayqueryEditFormplugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		this.getModel();
		if (name.equals("jrx_staffname")) {
			DynamicObject staff = (DynamicObject) getModel().getValue("jrx_staffname");
			if (staff == null) {
				return;
			}
			getModel().setValue("jrx_jobnumber", staff.get("number"));
			// The full bos_user record is loaded because jrx_department and the entryentity rows
			// are read from it. An explicit department wins; otherwise the first entry's
			// department is used, and if there are no entries jrx_org is left unchanged.
			DynamicObject user = BusinessDataServiceHelper.loadSingle(staff.getPkValue(), "bos_user");
			if (user.get("jrx_department.id") != null) {
				getModel().setValue("jrx_org", user.get("jrx_department.id"));
			} else {
				DynamicObjectCollection org = user.getDynamicObjectCollection("entryentity");
				if (org.size() > 0) {
					getModel().setValue("jrx_org", org.get(0).get("dpt.id"));
				}
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		if ("updata".equals(key)) {
			// No filter is passed, so the recalculation is not limited to the record on screen;
			// only the listed fields are read.
			DynamicObject[] jrxPayquery = BusinessDataServiceHelper.load("jrx_payquery", 
					"jrx_pretax,jrx_bonus,jrx_annuity,jrx_unemployment,jrx_occupational,jrx_medical,jrx_accumulation,jrx_total",
					null);
			for (DynamicObject payquery : jrxPayquery) {
				// Null components are skipped, so they count as zero: pretax 8000 and bonus 500
				// with the rest empty give a total of 8500.
				BigDecimal jrxTotal = new BigDecimal(BigInteger.ZERO);
				BigDecimal jrxPretax = payquery.getBigDecimal("jrx_pretax");
				if (jrxPretax != null) {
					jrxTotal = jrxTotal.add(jrxPretax);
				}

				BigDecimal jrxBonus = payquery.getBigDecimal("jrx_bonus");
				if (jrxBonus != null) {
					jrxTotal = jrxTotal.add(jrxBonus);
				}
				BigDecimal jrxAnnuity = payquery.getBigDecimal("jrx_annuity");
				if (jrxAnnuity != null) {
					jrxTotal = jrxTotal.add(jrxAnnuity);
				}
				BigDecimal jrxUnemployment = payquery.getBigDecimal("jrx_unemployment");
				if (jrxUnemployment != null) {
					jrxTotal = jrxTotal.add(jrxUnemployment);
				}
				BigDecimal jrxOccupational = payquery.getBigDecimal("jrx_occupational");
				if (jrxOccupational != null) {
					jrxTotal = jrxTotal.add(jrxOccupational);
				}
				BigDecimal jrxMedical = payquery.getBigDecimal("jrx_medical");
				if (jrxMedical != null) {
					jrxTotal = jrxTotal.add(jrxMedical);
				}
				BigDecimal jrxAccumulation = payquery.getBigDecimal("jrx_accumulation");
				if (jrxAccumulation != null) {
					jrxTotal = jrxTotal.add(jrxAccumulation);
				}
				payquery.set("jrx_total", jrxTotal);
			}
			// All records are written back in a single save after the loop.
			SaveServiceHelper.save(jrxPayquery);
		}
	}

	@Override
	public void initImportData(InitImportDataEventArgs e) {
		super.initImportData(e);
		List<Map<String, Object>> dataList =e.getSourceDataList();
		for (Map<String, Object> map : dataList) {
			Object object=map.get("jrx_jobnumber");
			// Matches the row's jrx_jobnumber against the user number. When a user is found, its
			// id goes into the row's jrx_staffname map, which binds the staff field to that user.
			QFilter filter = new QFilter("number", "=", object);
			DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle("bos_user", "id,number",filter.toArray());
			if(loadSingle!=null&&loadSingle.get("id")!=null) {
			Map<String,Object> sta=(Map<String,Object>)map.get("jrx_staffname");
			sta.put("id",loadSingle.get("id"));
			map.toString();
			}
		}

	}

	@Override
	public void afterImportData(ImportDataEventArgs e) {
		super.afterImportData(e);
		Map<String, Object> data = e.getSourceData();
		Object object=data.get("jrx_jobnumber");
		QFilter filter = new QFilter("number", "=", object);
		Map<String,Object> sta=(Map<String,Object>)data.get("jrx_staffname");

		DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle("bos_user", "id,number,name",filter.toArray());
		// A job number with no matching user cancels the import of this row, with a message built
		// from the job number.
		if(loadSingle==null) {
			e.setCancel(true);
			List<String> list = new ArrayList<String>();
			list.add(data.get("jrx_jobnumber")+"工号不存在！");
			e.setCancelMessages(0,0,list);
		}

	}

	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		super.beforeImportData(e);
		// Reads the seven components from the form model, not from the import arguments, and
		// writes their null-safe sum to jrx_total, the same way afterDoOperation does for stored
		// records.
		BigDecimal jrxTotal = new BigDecimal(BigInteger.ZERO);
		BigDecimal jrxPretax = (BigDecimal) getModel().getValue("jrx_pretax");
		if (jrxPretax != null) {
			jrxTotal = jrxTotal.add(jrxPretax);
		}

		BigDecimal jrxBonus = (BigDecimal) getModel().getValue("jrx_bonus");
		if (jrxBonus != null) {
			jrxTotal = jrxTotal.add(jrxBonus);
		}
		BigDecimal jrxAnnuity = (BigDecimal) getModel().getValue("jrx_annuity");
		if (jrxAnnuity != null) {
			jrxTotal = jrxTotal.add(jrxAnnuity);
		}
		BigDecimal jrxUnemployment = (BigDecimal) getModel().getValue("jrx_unemployment");
		if (jrxUnemployment != null) {
			jrxTotal = jrxTotal.add(jrxUnemployment);
		}
		BigDecimal jrxOccupational = (BigDecimal) getModel().getValue("jrx_occupational");
		if (jrxOccupational != null) {
			jrxTotal = jrxTotal.add(jrxOccupational);
		}
		BigDecimal jrxMedical = (BigDecimal) getModel().getValue("jrx_medical");
		if (jrxMedical != null) {
			jrxTotal = jrxTotal.add(jrxMedical);
		}
		BigDecimal jrxAccumulation = (BigDecimal) getModel().getValue("jrx_accumulation");
		if (jrxAccumulation != null) {
			jrxTotal = jrxTotal.add(jrxAccumulation);
		}
		getModel().setValue("jrx_total",jrxTotal);
	}
	
	
	
}
