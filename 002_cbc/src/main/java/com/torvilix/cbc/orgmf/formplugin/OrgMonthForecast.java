/*
 * Sets the org and jrx_creatororg fields of a new record to the current user's main organization.
 * On each edit of an entry row's score or weight, it keeps that score at or below the weight, with
 * one score/weight pair for each indicator table named in the messages. Two helpers read user
 * data: one copies the department name of a user's first entry row into jrx_informantorg, and the
 * other puts a user in charge of the selected org into jrx_user.
 */
package com.torvilix.cbc.orgmf.formplugin;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 部门月度预测
 */
public class OrgMonthForecast extends AbstractFormPlugin {
	@Override
	public void afterCreateNewData(EventObject e) {
		// The id arrives as a string and is parsed with Long.valueOf, so it must be numeric.
		String userID = RequestContext.get().getUserId();
		long detpID = UserServiceHelper.getUserMainOrgId(Long.valueOf(userID));
		this.getModel().setValue("org", detpID);
		this.getModel().setValue("jrx_creatororg", detpID);
	}

	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// Only the first change in the set is read, and its row index is used for both fields of
		// the pair.
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		if (!"org".equals(name)) { 
			if (!"jrx_evaluatea".equals(name) && !"jrx_weighta".equals(name)) {
		      if ("jrx_evaluateb".equals(name) || "jrx_weightb".equals(name)) {
		        // Both fields are unboxed, so each must hold a value in that row. With weight 10
		        // and score 12, the score is reset to 10 and the row number, counted from 1, is
		        // shown; a score of 10 is accepted.
		        int evaluateb = ((Integer)this.getModel().getValue("jrx_evaluateb", rowIndex)).intValue();
		        int weightb = ((Integer)this.getModel().getValue("jrx_weightb", rowIndex)).intValue();
		        if (evaluateb > weightb) {
		          this.getModel().setValue("jrx_evaluateb", Integer.valueOf(weightb), rowIndex);
		          this.getView().showErrorNotification("重点工作指标 第" + (rowIndex + 1) + "行评分必须小于等于权重");
		        }
		      }
		    } else {
		      int evaluatea = ((Integer)this.getModel().getValue("jrx_evaluatea", rowIndex)).intValue();
		      int weighta = ((Integer)this.getModel().getValue("jrx_weighta", rowIndex)).intValue();
		      if (evaluatea > weighta) {
		        this.getModel().setValue("jrx_evaluatea", Integer.valueOf(weighta), rowIndex);
		        this.getView().showErrorNotification("主要绩效考核指标 第" + (rowIndex + 1) + "行评分必须小于等于权重");
		      }
		    }
		}
	}
	
	 private void useUserGetDept() {
		    DynamicObject user = (DynamicObject)this.getModel().getValue("jrx_user");
		    if (user != null) {
		      // The user is reloaded by primary key and entity name so its entry rows can be read;
		      // an empty collection, or a first row with no department, clears jrx_informantorg.
		      DynamicObject fullUser = BusinessDataServiceHelper.loadSingle(user.getPkValue(), user.getDynamicObjectType().getName());
		      DynamicObjectCollection entryentity = fullUser.getDynamicObjectCollection("entryentity");
		      DynamicObject dept = entryentity.isEmpty() ? null : entryentity.get(0).getDynamicObject("dpt");
		      this.getModel().setValue("jrx_informantorg", dept == null ? null : dept.getString("name"));
		    } 
		  }
	 
	 public void getInchargeUser() {
			DynamicObject org = (DynamicObject)this.getModel().getValue("org");
			if (org != null) {
				// Matches users with an entry row whose department is the selected org and that is
				// marked in charge; the first returned row wins, and no match or no org clears
				// jrx_user.
				QFilter filter = new QFilter("entryentity.dpt", "=", org.getPkValue());
				filter.and(new QFilter("entryentity.isincharge", "=", Boolean.TRUE));
				DynamicObjectCollection queryOne = QueryServiceHelper.query("bos_user", "id", filter.toArray());
				if (!queryOne.isEmpty()) {
					Object pkValue = queryOne.get(0).getLong("id");
					this.getModel().setValue("jrx_user", pkValue);
				} else {
					this.getModel().setValue("jrx_user", null);
				}
			} else {
				this.getModel().setValue("jrx_user", null);
			}
		}
	 
	 public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		    super.beforeDoOperation(e);
		    FormOperate source = (FormOperate)e.getSource();
		    source.getOperateKey();
		  }
}
