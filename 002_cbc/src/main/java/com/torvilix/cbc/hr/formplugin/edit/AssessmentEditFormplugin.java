/*
 * Drives the assessment bill form. It fills employee details into a row when an assessor or
 * assessee is chosen, and it derives a duration in hours from start and end times. It keeps the
 * evaluation entry as a fixed, ordered set of role rows chosen by the mid-term flag: three rows
 * normally, two when mid-term. afterCreateNewData creates those rows, a change of the flag
 * rebuilds them, and afterBindData relabels them by position. beforeDoOperation checks scores by
 * row position, so it depends on that same row order. On binding, default attachments whose number
 * starts with KH are copied into the attachment entry when it is empty, and the download operation
 * later reads their URLs.
 */
package com.torvilix.cbc.hr.formplugin.edit;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description: 考评单编辑插件
 */
public class AssessmentEditFormplugin extends AbstractFormPlugin {


	/**
	 * 属性改变事件
	 * @param e
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		getView();
		getPageCache();
		// Each changed row is handled separately, using its row index to read and write the same
		// row.
		ChangeData[] valueSet = e.getChangeSet();
		for(int i = 0;i < valueSet.length;i++){
			// 获取到行号
			int rowIndex = valueSet[i].getRowIndex();
			// 判断是否为考核人变更时，通过考核人的ID获取其入职时间，岗位，部门，并带入单据体字段内
			if ("jrx_userinfo".equals(name)) {
				// 获取到插入单据体中考核人
				DynamicObject user = (DynamicObject) this.getModel().getValue("jrx_userinfo", rowIndex);
				changeUserCode(user,rowIndex);
			}else if("jrx_starttime".equals(name)||"jrx_endtime".equals(name)){
				Date planstartdate = (Date) this.getModel().getValue("jrx_starttime",rowIndex);
				Date plancompletedate = (Date) this.getModel().getValue("jrx_endtime",rowIndex);
				if(planstartdate != null && plancompletedate != null) {
					long diff = plancompletedate.getTime() - planstartdate.getTime();
					// Integer division truncates to whole hours: 09:00 to 17:30 gives a difference
					// of 8.5 hours, which is stored as 8 in both duration fields.
					long hours = (diff / (60 * 60 * 1000));//计算小时数
					this.getModel().setValue("jrx_duration",hours,rowIndex);
					this.getModel().setValue("jrx_actualduration", hours,rowIndex);
					//日期验证
					if (planstartdate.compareTo(plancompletedate) > 0) {
						this.getView().showTipNotification("计划完成日期不允许早于计划开始日期");
						this.getModel().setValue(name, null,rowIndex);
						this.getModel().setValue("jrx_duration", null,rowIndex);
						this.getModel().setValue("jrx_actualduration", null,rowIndex);
					}
				}
			}else if ("jrx_beassesseduser".equals(name)){
				DynamicObject user = (DynamicObject) this.getModel().getValue("jrx_beassesseduser", rowIndex);
				changeUserCode(user,rowIndex);
			}
		}
		// Checked after the loop, so one change of the flag rebuilds the evaluation rows once.
		if ("jrx_ismiddle".equals(name)){
			score();
		}

	}

	/**
	 * Copies induction date, probation month and gender from the chosen user into the row, then
	 * reloads the full user record to read its department entries. A null user clears department,
	 * position, induction date, probation month and superior.
	 */
	public void changeUserCode(DynamicObject user, int rowindex){
		if (user != null) {
			this.getModel().setValue("jrx_inductiondate",user.get("jrx_inductiondate"), rowindex);
			this.getModel().setValue("jrx_promonth",user.get("jrx_promonth"), rowindex);
			this.getModel().setValue("jrx_sex",user.get("gender"), rowindex);
			// 通过ID获取到用户信息对象
			DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(user.get("id"), "bos_user");
			// 根据单据体获取到部门信息对象
			DynamicObjectCollection obj_dept = loadSingle.getDynamicObjectCollection("entryentity");
			// Every department entry writes the same three fields, so when a user has several
			// entries, the last one's department, position and superior remain.
			for (DynamicObject dynamicObject : obj_dept) {
				DynamicObject Obj_dept = dynamicObject.getDynamicObject("dpt");
				this.getModel().setValue("jrx_department",Obj_dept, rowindex);
				this.getModel().setValue("jrx_position",dynamicObject.get("position"), rowindex);
				this.getModel().setValue("jrx_superior",dynamicObject.get("superior"), rowindex);
			}
		}else{
			this.getModel().setValue("jrx_department",null,rowindex);
			this.getModel().setValue("jrx_position",null, rowindex);
			this.getModel().setValue("jrx_inductiondate",null, rowindex);
			this.getModel().setValue("jrx_promonth",null, rowindex);
			this.getModel().setValue("jrx_superior",null, rowindex);
		}

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		DynamicObjectCollection budgets = this.getModel().getEntryEntity("jrx_entryentityeva");
		budgets.getRowCount();
		// The row order matters, because beforeDoOperation reads scores by position: the third row
		// is 人力资源部.
		String[] names = {"部门领导","直属主管","人力资源部"};
		for (String name : names) {
			int row = this.getModel().createNewEntryRow("jrx_entryentityeva");
			this.getModel().setValue("jrx_textfield",name,row);
		}
	}

	/**
	 * Deletes all evaluation rows, including any scores already entered, then recreates two rows
	 * for mid-term or three otherwise, in fixed order.
	 */
	private void score(){
		boolean ismiddle = (boolean) this.getModel().getValue("jrx_ismiddle");
		this.getModel().deleteEntryData("jrx_entryentityeva");
		if (ismiddle){
			String[] names = {"分管领导","人力资源部"};
			for (String name : names) {
				int row = this.getModel().createNewEntryRow("jrx_entryentityeva");
				this.getModel().setValue("jrx_textfield",name,row);
			}
		}else {
			String[] names = {"部门领导","直属主管","人力资源部"};
			for (String name : names) {
				int row = this.getModel().createNewEntryRow("jrx_entryentityeva");
				this.getModel().setValue("jrx_textfield",name,row);
			}
		}
	}

	/**
	 * 按钮事件
	 * @param args
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Each failed check cancels the operation with a message and returns before
		// super.beforeDoOperation, so the base handler runs only when no check fails.
		FormOperate source = (FormOperate) args.getSource();
		EntryGrid entrygrid = this.getControl("jrx_entryentity");
		entrygrid.getSelectRows();
		String operateKey = source.getOperateKey();
		AttachmentPanel att;
		if ("attadownload".equals(operateKey)){
			int currentRowIndex = this.getModel().getEntryCurrentRowIndex("jrx_entryentity");
			String value = (String)this.getModel().getValue("jrx_url",currentRowIndex);
			// Downloads the URL stored on the current attachment row. That URL was filled from the
			// default attachments in afterBindData.
			this.getView().download(value);
		}else if ("attverify".equals(operateKey)){
			att = this.getControl("attachmentpanel");
			if (att.getAttachmentData().size() == 0){
				args.setCancel(true);
				args.setCancelMessage("请提交转正考核评分附件");
				return;
			}
			DynamicObjectCollection budgets = this.getModel().getEntryEntity("jrx_entryentityeva");
			int index = 0;
			// Scores are stored by row position, and empty or absent rows count as 0, so a zero
			// score is treated the same as a missing one.
			int[] arr = new int[3];
			for (DynamicObject obj : budgets) {
				Object examtotal = obj.get("jrx_examtotal");
				if (examtotal!=null){
					arr[index] = (int) examtotal;
				}
				index ++;
			}
			// Mid-term forms have two rows, so index 1 is their second row; other forms use index
			// 2. In both layouts this is the 人力资源部 row.
			if (arr[Boolean.TRUE.equals(this.getModel().getValue("jrx_ismiddle")) ? 1 : 2] == 0){
				args.setCancel(true);
				args.setCancelMessage("评价要素及分值第三行必填");
				return;
			}
		}else if ("positivematerialverify".equals(operateKey)){
			att = this.getControl("jrx_attachmentpanel");
			if (att.getAttachmentData().size() == 0){
				args.setCancel(true);
				args.setCancelMessage("请提交转正材料附件");
				return;
			}
		}else if ("supscore_2".equals(operateKey)){
			DynamicObjectCollection budgets = this.getModel().getEntryEntity("jrx_entryentityeva");
			int index = 0;
			int[] arr = new int[3];
			for (DynamicObject obj : budgets) {
				Object examtotal = obj.get("jrx_examtotal");
				if (examtotal!=null){
					arr[index] = (int) examtotal;
				}
				index ++;
			}
			// Index 1 is the second row: 直属主管 in the three-row layout, or 人力资源部 in the mid-term
			// layout.
			if (arr[1] == 0){
				args.setCancel(true);
				args.setCancelMessage("评价要素及分值第二行必填");
				return;
			}
		}
		super.beforeDoOperation(args);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		//初始化数据
		DynamicObject user = (DynamicObject) this.getModel().getValue("jrx_beassesseduser",0);
		changeUserCode(user,0);
		QFilter qf = new QFilter("number", "like", "KH%");
		// 附件
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("jrx_entryentity");
		// Defaults are copied only while the entry is empty, so binding a bill that already holds
		// attachment rows does not duplicate them.
		if(entryEntity.size()==0){
			DynamicObject[] load = BusinessDataServiceHelper.load("jrx_defaultattachment", "id,name", qf.toArray());
			for(int i = 0;i < load.length;i++){
				DynamicObject attament = load[i];
				List<Map<String, Object>> attachments  = AttachmentServiceHelper.getAttachments("jrx_defaultattachment", attament.getString("id"), "jrx_attachmentpanelap");
				if (!attachments.isEmpty()) {
					for (int j = 0; j < attachments.size(); j++) {
						Map<String, Object> map = attachments.get(j);
						// One row is created for each attachment of each matching default record,
						// holding its name, bill id, URL and size as strings.
						int rowindex = this.getModel().createNewEntryRow("jrx_entryentity");
						this.getModel().setValue("jrx_attaname",map.get("name").toString(),rowindex);
						this.getModel().setValue("jrx_attaid",map.get("billPkId").toString(), rowindex);
						this.getModel().setValue("jrx_url",map.get("url").toString(), rowindex);
						this.getModel().setValue("jrx_size",map.get("size").toString(), rowindex);
					}
				}
			}
		}
		DynamicObjectCollection budgets = this.getModel().getEntryEntity("jrx_entryentityeva");
		budgets.getRowCount();
		// Labels are reapplied by row position from the list matching the mid-term flag.
		String[] names = Boolean.TRUE.equals(this.getModel().getValue("jrx_ismiddle"))
				? new String[]{"分管领导","人力资源部"}
				: new String[]{"部门领导","直属主管","人力资源部"};
		int index = 0;
		// Row i receives names[i], so the labels follow the same position order that the score
		// checks rely on.
		for(DynamicObject obj : budgets){
			obj.set("jrx_textfield",names[index]);
			index++;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
	}


}
