/*
 * A form plugin for a receivables bill whose entry grid jrx_entry holds aging amounts by period
 * per customer. After binding, it colours the aging cells by due date, then checks whether the
 * current user has a jrx_receivableslimits record. If so, it hides one panel and copies the rows
 * within that user's scope into jrx_entrycopy; otherwise it hides the copy panel. Edits to aging
 * fields, row adds and row deletes recompute each row's total through setScoreAndLevel. Imports
 * are rejected when a row's amount does not match its buckets or its org name cannot be resolved.
 */
package com.torvilix.cbc.receivables.formplugin.edit;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class ReceivablesEditFormplugin extends AbstractFormPlugin {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Colouring runs before the status check, so it still applies on the early-return path
		// below.
		updateColour();
		Object status = this.getModel().getValue("billstatus");
		// When the bill status equals this literal, only the copy panel is hidden and the
		// permission lookup is skipped.
		if("".equals(status))
		{
			this.getView().setVisible(false,"jrx_advconapcopy");
			return;
		}
		long currentUserId = UserServiceHelper.getCurrentUserId();
		QFilter filter = new QFilter("jrx_examineuser.id", "=", currentUserId);
		// Loads only the jrx_examinescope field of limits records whose examine user is the
		// logged-in user.
		DynamicObject[] receivableslimits = BusinessDataServiceHelper.load("jrx_receivableslimits","jrx_examinescope", filter.toArray());
		// One or more matching records selects the filtered copy view; with none, the user keeps
		// the full grid and the copy panel is hidden.
		if(receivableslimits.length>0)
		{
			
			this.getView().setVisible(false,"jrx_advconap");
			department(receivableslimits);
		}else {
			this.getView().setVisible(false,"jrx_advconapcopy");
		}
	}

	/**
	 * Builds a list of master ids from every scope entry of every limits record, then copies the
	 * jrx_entry rows that reference one of those ids into jrx_entrycopy.
	 */
	private void department(DynamicObject[] receivableslimits) {
		List<Long> list = new ArrayList<>();
		for(DynamicObject rec:receivableslimits)
		{
			DynamicObjectCollection examinescope = rec.getDynamicObjectCollection("jrx_examinescope");
			for(DynamicObject ex:examinescope)
			{
				DynamicObject basedataDynamic = ex.getDynamicObject("fbasedataid");
				long masterid = basedataDynamic.getLong("masterid");
				// Duplicates across records are kept; list.contains below matches them either way.
				list.add(masterid);
			}
		}
		
		DynamicObjectCollection newent = new DynamicObjectCollection();
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("jrx_entry");
		if(entryEntity.size()>0)
		{
			for(DynamicObject ent:entryEntity)
			{
				// Rows without a referenced object are skipped, so they never reach the copy grid.
				if(ent.getDynamicObject("")!=null)
				{
					if(list.contains(ent.getDynamicObject("").getLong("")))
					{
						newent.add(ent);
					}
				}
				
			}
		}
		
		// Each matched row becomes a new jrx_entrycopy row. Its fields are copied one by one into
		// keys that are mostly the source key with a trailing 1.
		for(DynamicObject ent:newent)
		{
			int row = this.getModel().createNewEntryRow("jrx_entrycopy");
			this.getModel().setValue("jrx_customer1", ent.get("jrx_customer"), row);
			this.getModel().setValue("jrx_assess1", ent.get("jrx_assess"), row);
			this.getModel().setValue("", ent.get(""), row);
			this.getModel().setValue("", ent.get(""), row);
			this.getModel().setValue("jrx_receiveamount1", ent.get("jrx_receiveamount"), row);
			this.getModel().setValue("jrx_quality1", ent.get("jrx_quality"), row);
			this.getModel().setValue("jrx_contractnum1", ent.get("jrx_contractnum"), row);
			this.getModel().setValue("jrx_billingdate1", ent.get("jrx_billingdate"), row);
			this.getModel().setValue("jrx_month1", ent.get("jrx_month"), row);
			this.getModel().setValue("jrx_january1", ent.get("jrx_january"), row);
			this.getModel().setValue("jrx_march1", ent.get("jrx_march"), row);
			this.getModel().setValue("", ent.get(""), row);
			this.getModel().setValue("jrx_september1", ent.get("jrx_september"), row);
			this.getModel().setValue("jrx_december1", ent.get("jrx_december"), row);
			this.getModel().setValue("jrx_oneyear1", ent.get("jrx_oneyear"), row);
			this.getModel().setValue("jrx_twoyear1", ent.get("jrx_twoyear"), row);
			this.getModel().setValue("jrx_threeyear1", ent.get("jrx_threeyear"), row);
			this.getModel().setValue("jrx_fouryear1", ent.get("jrx_fouryear"), row);
			this.getModel().setValue("jrx_fiveyear1", ent.get("jrx_fiveyear"), row);
			this.getModel().setValue("", ent.get(""), row);
			this.getModel().setValue("jrx_remark1", ent.get("jrx_remark"), row);
			this.getModel().setValue("jrx_warrantystartday1",ent.get("jrx_warrantystartday"),row);
			this.getModel().setValue("jrx_contractenddate1",ent.get("jrx_contractenddate"),row);
			this.getModel().setValue("jrx_actualpaymentdueday1",ent.get("jrx_actualpaymentdueday"),row);
			// This restyles the whole copy grid after each appended row, so the last call covers
			// every copied row.
			updateColour1();
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataModel model = this.getModel();
		String propertyName = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		// A change to any aging bucket recomputes totals for all rows, not only the edited one.
		if(propertyName.equals("jrx_january") || propertyName.equals("jrx_oneyear") || propertyName.equals("jrx_march") || propertyName.equals("jrx_twoyear") || propertyName.equals("") || propertyName.equals("jrx_threeyear") || propertyName.equals("jrx_september") || propertyName.equals("jrx_fouryear") || propertyName.equals("jrx_december") ||propertyName.equals("jrx_fiveyear"))
		{
			setScoreAndLevel();
		}
		if(propertyName.equals("jrx_customer"))
		{
			// Only the first entry of the change set is read. The selected customer's
			// jrx_markettype is copied over, and clearing the customer clears the market type.
			Object newValue = changeSet[0].getNewValue();
			if(newValue!=null)
			{
				DynamicObject info = (DynamicObject)newValue;
				model.setValue("jrx_markettype", info.get("jrx_markettype"));
			}
			else {
				model.setValue("jrx_markettype", null);
			}
		}
		if("jrx_actualpaymentdueday".equals(propertyName))
		{
			// A new due date can move rows across the overdue boundary, so the main grid is
			// re-coloured.
			updateColour();
		}
		
	}
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		IDataModel model = this.getModel();
		FormOperate source = (FormOperate)e.getSource();
		// The operate key selects the branch; save, submit and audit each have a branch here.
		String key = source.getOperateKey();
		
		
		if("save".equals(key))
		{
			
		}
		if("submit".equals(key))
		{
			
		}
		if("audit".equals(key))
		{
			
		}
	}
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		IDataModel model = this.getModel();
		// On audit, for each distinct non-null customer it loads the customer archive matching the
		// bill's org and that customer.
		if("audit".equals(key))
		{
			DynamicObject org = (DynamicObject)model.getValue("org");
			List<Object> list = new ArrayList<>();
			DynamicObjectCollection entrycol = model.getEntryEntity("jrx_entry");
			for(int i = 0;i<entrycol.size();i++)
			{
				DynamicObject entry = entrycol.get(i);
				DynamicObject customer = (DynamicObject)entry.get("jrx_customer");
				if(customer != null && !list.contains(customer))
				{
					QFilter filter = new QFilter("", "=", org.get(""));
					filter.and(new QFilter("jrx_customer", "=", customer.get("")));
					DynamicObject[] load = BusinessDataServiceHelper.load("jrx_customerarchives","id,jrx_resultlevel", new QFilter[] {filter});
					if(load.length>0)
					{
						DynamicObject archives = load[0];
						// A customer is recorded only when an archive is found. A customer with no
						// archive is queried again on each later row that has it.
						list.add(customer);
					}
				}
			}
		}
			// Adding or deleting rows changes the row set, so totals are recomputed.
			if("newentry".equals(key) || "deleteentry".equals(key))	
			{
				setScoreAndLevel();
			}
	}

	/**
	 * For each row, it adds up the ten bucket fields and writes the sum back to that row. Any row
	 * with no customer shows a tip and stops the whole pass, which leaves later rows unchanged.
	 */
	public void setScoreAndLevel()
	{
		IDataModel model = this.getModel();
		DynamicObjectCollection entrycol = model.getEntryEntity("jrx_entry");
		String[] selects = new String[] {"jrx_january","jrx_march","","jrx_september","jrx_december","jrx_oneyear","jrx_twoyear","jrx_threeyear","jrx_fouryear","jrx_fiveyear"};
		for(int i = 0;i<entrycol.size();i++)
		{
			DynamicObject entry = entrycol.get(i);
			Object customer = entry.get("jrx_customer");
			BigDecimal sum = BigDecimal.ZERO;
			BigDecimal yqsum = BigDecimal.ZERO;
			// Scans every row for ones with the same customer. For each match, buckets from the
			// third onward (index 2 up) are added to yqsum.
			for(int j = 0; j<entrycol.size();j++)
			{
				DynamicObject jsentry = entrycol.get(j);
				if(jsentry.get("jrx_customer")==null)
				{
					this.getView().showTipNotification("");
					return;
				}
				if(jsentry.get("jrx_customer").equals(customer))
				{
					for(int k = 0 ;k<selects.length;k++)
					{
						if(k>1)
						{
							if(jsentry.get(selects[k])!=null)
							{
								yqsum = yqsum.add(new BigDecimal(jsentry.get(selects[k]).toString()));
							}
						}
					}
				}
			}
			for(int k = 0 ;k<selects.length;k++)
			{
				if(entry.get(selects[k])!=null)
				{
					// Each value goes through toString into BigDecimal; null buckets count as
					// zero. Example: january 100, march 50, september 20 and the rest empty give
					// 170.
					sum = sum.add(new BigDecimal(entry.get(selects[k]).toString()));
				}
			}
			model.setValue("",sum,i);
		}
	}
	/**
	 * Reads the import JSON and checks each jrx_entry row. Every problem adds a message to one
	 * list, and the import is cancelled if the list is not empty.
	 */
	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		super.beforeImportData(e);
		JSONObject data = (JSONObject)e.getSourceData();
		JSONArray entry = (JSONArray)data.get("jrx_entry");
		List<String> list = new ArrayList<String>();
		for(int i = 0 ;i<entry.size();i++)
		{
			JSONObject ent = (JSONObject)entry.get(i);
			BigDecimal receiveamount = ent.getBigDecimal("jrx_receiveamount");
			// A missing bucket becomes zero, so the sum below never sees null.
			BigDecimal january = ent.getBigDecimal("jrx_january")==null?new BigDecimal(BigInteger.ZERO):ent.getBigDecimal("jrx_january");
			BigDecimal march = ent.getBigDecimal("jrx_march")==null?new BigDecimal(BigInteger.ZERO):ent.getBigDecimal("jrx_march");
			BigDecimal june = ent.getBigDecimal("")==null?new BigDecimal(BigInteger.ZERO):ent.getBigDecimal("");
			BigDecimal september = ent.getBigDecimal("jrx_september")==null?new BigDecimal(BigInteger.ZERO):ent.getBigDecimal("jrx_september");
			BigDecimal december = ent.getBigDecimal("jrx_december")==null?new BigDecimal(BigInteger.ZERO):ent.getBigDecimal("jrx_december");
			BigDecimal oneyear = ent.getBigDecimal("jrx_oneyear")==null?new BigDecimal(BigInteger.ZERO):ent.getBigDecimal("jrx_oneyear");
			BigDecimal twoyear = ent.getBigDecimal("jrx_twoyear")==null?new BigDecimal(BigInteger.ZERO):ent.getBigDecimal("jrx_twoyear");
			BigDecimal threeyear = ent.getBigDecimal("jrx_threeyear")==null?new BigDecimal(BigInteger.ZERO):ent.getBigDecimal("jrx_threeyear");
			BigDecimal fouryear = ent.getBigDecimal("jrx_fouryear")==null?new BigDecimal(BigInteger.ZERO):ent.getBigDecimal("jrx_fouryear");
			BigDecimal fiveyear = ent.getBigDecimal("jrx_fiveyear")==null?new BigDecimal(BigInteger.ZERO):ent.getBigDecimal("jrx_fiveyear");
			BigDecimal sum = january.add(march).add(june).add(september).add(december).add(oneyear).add(twoyear).add(threeyear).add(fouryear).add(fiveyear);
			if(receiveamount != null && sum != null)
			{
				// compareTo ignores scale, so 100.00 and 100 count as equal. Any other difference
				// reports the row's customer.
				if(receiveamount.compareTo(sum)!=0)
				{
					list.add(""+ent.get("jrx_customer")+"");
				}
			}
			JSONObject org = (JSONObject)ent.get("");
			QFilter filter = new QFilter("name","=",org.get("name"));
			// Resolves the row's org by its name. A match writes the looked-up value back into the
			// row JSON; no match reports the org name.
			DynamicObject bos_org = QueryServiceHelper.queryOne("", "id,name", filter.toArray());
			if(bos_org!=null)
			{
				org.put("", bos_org.get(""));
			}
			else {
				list.add(org.get("name")+"");
			}
		}
		if(list.size()>0)
		{
			e.setCancel(true);
			e.setCancelMessages(0, 0, list);
		}else {
			// When every row passes, the company derived from the first row's org is set on the
			// form's org field.
			JSONObject ent = (JSONObject)entry.get(0);
			JSONObject org = (JSONObject)ent.get("");
			Object orgid = org.get("");
			Map<String, Object> companyfromOrg = OrgUnitServiceHelper.getCompanyfromOrg(orgid);
			this.getModel().setValue("org", companyfromOrg.get(""));
		}
		
	}
	
	
	/**
	 * Colours the ten bucket cells of each jrx_entrycopy row. Rows whose due date is strictly
	 * before now get one fore colour; all others, including rows with no due date, get the other.
	 */
	private void updateColour1() {
		String[] fields = new String[] {"jrx_january1","jrx_march1","","jrx_september1","jrx_december1","jrx_oneyear1","jrx_twoyear1","jrx_threeyear1","jrx_fouryear1","jrx_fiveyear1"};
		DynamicObjectCollection jrx_entry = this.getModel().getEntryEntity("jrx_entrycopy");
		for(DynamicObject entry:jrx_entry) {
			Date jrx_actualpaymentdueday = entry.getDate("jrx_actualpaymentdueday1");
			Date date = new Date();
			// Date.compareTo returns -1 only when the due date is earlier than the current
			// instant.
			if(jrx_actualpaymentdueday != null && jrx_actualpaymentdueday.compareTo(date)==-1 ) {
				for(String field:fields) {
					AbstractGrid grid = this.getView().getControl("jrx_entrycopy");
					ArrayList csList = new ArrayList();
					CellStyle cs = new CellStyle();
					cs.setForeColor("");
				    cs.setFieldKey(field);
				    // seq is 1-based while grid rows are 0-based, so seq 1 styles row 0.
				    cs.setRow(entry.getInt("seq")-1);
				    csList.add(cs);
				    grid.setCellStyle(csList);
                }
			}else {
				for(String field:fields) {
					AbstractGrid grid = this.getView().getControl("jrx_entrycopy");
					ArrayList csList = new ArrayList();
					CellStyle cs = new CellStyle();
					cs.setForeColor("");
				    cs.setFieldKey(field);
				    cs.setRow(entry.getInt("seq")-1);
				    csList.add(cs);
				    grid.setCellStyle(csList);
			}
		}
	}
	}
	
	
	/**
	 * Applies the same due-date colouring as updateColour1 to the main jrx_entry grid, using the
	 * unsuffixed field keys.
	 */
	private void updateColour() {
		String[] fields = new String[] {"jrx_january","jrx_march","","jrx_september","jrx_december","jrx_oneyear","jrx_twoyear","jrx_threeyear","jrx_fouryear","jrx_fiveyear"};
		DynamicObjectCollection jrx_entry = this.getModel().getEntryEntity("jrx_entry");
		for(DynamicObject entry:jrx_entry) {
			Date jrx_actualpaymentdueday = entry.getDate("jrx_actualpaymentdueday");
			Date date = new Date();
			if(jrx_actualpaymentdueday != null && jrx_actualpaymentdueday.compareTo(date)==-1 ) {
				for(String field:fields) {
					AbstractGrid grid = this.getView().getControl("jrx_entry");
					ArrayList csList = new ArrayList();
					CellStyle cs = new CellStyle();
					cs.setForeColor("");
				    cs.setFieldKey(field);
				    // Each cell gets its own setCellStyle call with a one-element list. Row is
				    // seq-1, as in the copy grid.
				    cs.setRow(entry.getInt("seq")-1);
				    csList.add(cs);
				    grid.setCellStyle(csList);
			}}else {
				for(String field:fields) {
					AbstractGrid grid = this.getView().getControl("jrx_entry");
					ArrayList csList = new ArrayList();
					CellStyle cs = new CellStyle();
					cs.setForeColor("");
				    cs.setFieldKey(field);
				    cs.setRow(entry.getInt("seq")-1);
				    csList.add(cs);
				    grid.setCellStyle(csList);
			}
		}
	}
	}
}
