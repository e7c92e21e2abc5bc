/*
 * Fills and checks the task planning bill. A new bill gets creator, creation time, year and the
 * user's main org, and the company (jrx_corporation) is found by walking up the org tree from that
 * org. Picking another org re-derives the company, and the responsible-org picker is limited to
 * orgs under that company. Task rows with downstream bills cannot be deleted, and imports and
 * edits of the creation time update the creation year.
 */
package com.torvilix.cbc.bsp.formplugin;

import com.torvilix.cbd.common.util.CBDUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 工作计划编辑插件
 */
public class TaskPlanningEditFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		// 创建人
		DynamicObject creator = (DynamicObject) getModel().getValue("creator");
		// The system creator is copied into the bill's own creator field.
		getModel().setValue("jrx_createuser", creator);
		// 创建日期
		getModel().setValue("jrx_createtime", new Date());
		// 创建年份
		Date createDate = (Date) getModel().getValue("jrx_createtime");
		// The shared formatter from CBDUtils sets the pattern of the year string.
		SimpleDateFormat sdate = CBDUtils.sDate;
		String y = sdate.format(createDate);
		getModel().setValue("jrx_createy",y);
		
		// 获取当前用户的主组织
		String userID = RequestContext.get().getUserId();
		// The user id comes back as a string and is parsed; a non-numeric id throws
		// NumberFormatException.
		long detpID = UserServiceHelper.getUserMainOrgId(Long.valueOf(userID));
		// 设置主组织
		getModel().setValue("org",detpID);
		// 获取公司
		this.company();
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		
		// 选择主组织后带出公司
		BasedataEdit createorg = (BasedataEdit) this.getControl("org");
		// After the user picks an org, the company is derived again and the view is refreshed so
		// the new value appears.
		createorg.addAfterF7SelectListener(event->{
			// 获取公司
			this.company();
			this.getView().updateView();;
		});
		
		BasedataEdit membername = (BasedataEdit)this.getControl("jrx_responsibleorg");
		// This class is its own before-F7 listener, so beforeF7Select below narrows the
		// responsible-org list.
		membername.addBeforeF7SelectListener(this);
	}
	
	// 获取公司：沿上级组织向上查找，最多查找10层
	private void company() {
		// 主组织（表头）
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		// With no org, the company field is left as it is.
		if (org == null) {
			return;
		}
		// 获取组织(表头)id
		Long key = (Long) org.getPkValue();
		// 判断组织形态是否为公司
		if (!org.getDynamicObject("orgpattern").getString("id").equals("1")) {
			for (int i = 0; i < 10; i++) {
				List<Long> orgIds = new ArrayList<>();
				orgIds.add(key);
	
				IOrgService orgService = ServiceFactory.getService(IOrgService.class);
				// Gets the direct parent of the current key, using the org view given as the first
				// argument.
				Map<Long,Long> orgParentMap =orgService.getDirectSuperiorOrg("01", orgIds);
				
				// No parent means the top was reached; the company field keeps the last ancestor
				// set.
				if (orgParentMap.get(key) == null) {
					break;
				}
				// The parent id is written and then read back as an object, so its org pattern can
				// be checked. For department→division→company, the first pass sets the division,
				// the second sets the company and stops.
				getModel().setValue("jrx_corporation", orgParentMap.get(key));
				this.getView().updateView();
				
				DynamicObject com = (DynamicObject) getModel().getValue("jrx_corporation");
				if (com.getDynamicObject("orgpattern").getString("id").equals("1")) {
					getModel().setValue("jrx_corporation", com);
					break;
				}
				// The search continues from the ancestor just written. If no company is found in
				// 10 levels, the tenth ancestor stays in the field.
				key = (Long) com.getPkValue();
			}
		} else {
			// 主组织本身是公司时直接赋值，不用再向上查找
			getModel().setValue("jrx_corporation", org);
		}
	}
	
	
	// 值修改事件
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// 创建日期修改时同步创建年份
		if (name.equals("jrx_createtime")) {
			Date createDate = (Date) getModel().getValue("jrx_createtime");
			SimpleDateFormat sdate = CBDUtils.sDate;
			String y = sdate.format(createDate);
			getModel().setValue("jrx_createy",y);
		}
		
		
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		// The operate key tells which action started this event.
		FormOperate source = (FormOperate) e.getSource();
		String key = source.getOperateKey();
		
		// 删除工作任务时判断，工作任务下游单据是否存在
		if (key.equals("deleteentry")) {
			
			EntryGrid task = this.getControl("jrx_task");
			// Every selected task row is checked, not only the focused one.
			int[] seleRow = task.getSelectRows();
			
			// Every selected row is checked for downstream bills.
			for (int row : seleRow) {
				DynamicObject rowEntity = this.getModel().getEntryRowEntity("jrx_task", row);
				// Asks the tracker whether this task row has already pushed a downstream bill.
				boolean push = BFTrackerServiceHelper.isPush("jrx_taskplanning", "jrx_task", (Long) rowEntity.getPkValue());
				
				if (push == true) {
					// The first pushed row cancels the whole delete, so no selected row is
					// removed.
					e.setCancel(true);
					this.getView().showErrorNotification("存在下游单据不允许删除！");
					return;
				}
			}
		}
	}
	
	
	@Override
	public void afterImportData(ImportDataEventArgs e) {
		super.afterImportData(e);
		
		Map<String, Object> sourceData = e.getSourceData();
		
		// 导入时取创建日期的前四位作为创建年份
		if (sourceData.size() > 0) {
			String date = (String) sourceData.get("jrx_createtime");
			if (date != null) {
				// The first four characters of the imported string are taken as the year, e.g. a
				// string starting with 2024 gives 2024. A string shorter than four characters
				// throws.
				String substring = date.substring(0, 4);
				getModel().setValue("jrx_createy",substring);
			}
		}
		
	}

	// 责任组织只能选择公司下属组织
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		
		String name = e.getProperty().getName();
		
		if (name.equals("jrx_responsibleorg")) {
			DynamicObject org = (DynamicObject) getModel().getValue("jrx_corporation");
	
			List<Long> orgid = new ArrayList<Long>();
			// The company id is the root for the subordinate lookup.
			orgid.add(org.getLong("id"));
	
			// Collects the orgs under the company; the list of ids becomes an "id in" filter on
			// the picker.
			List<Long> allOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(1L, orgid, true);
	
			// 获取列表基础资料过滤条件参数
			ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
			// 设置过滤
			formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", allOrgs.toArray()));
		}
	}
}
