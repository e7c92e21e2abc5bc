/*
 * Fills a file-transfer bill's header people and departments from user lookups and lets the user
 * pick archive-directory entry rows into the jrx_fileent entry. New and bound bills both go
 * through getdptinfo and setrecipient, which only write model values. Clicking jrx_file_filenumber
 * opens a list via showlist; its close callback, keyed by the list's bill key, copies the picked
 * rows' fields. propertyChanged resets entries when the archival source changes and clears a file
 * row through cleanfileent when its file number is emptied.
 */
package com.torvilix.cbc.deptmanage.formplugin.edit;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

public class FiletransferEditFormPlugin extends AbstractBillPlugIn {
    

    @Override
    public void afterCreateNewData(EventObject e) {
	super.afterCreateNewData(e);
	DynamicObject creator = (DynamicObject) this.getModel().getValue("creator");
	if(creator!=null) {
	    //查看领取部门和负责人
	    getdptinfo(creator,"jrx_transferdpt","jrx_principal");
	}
	// Recipient fields are set on every new bill, whether or not a creator exists.
	setrecipient();
    }
    
    @Override
    public void afterBindData(EventObject e) {
	super.afterBindData(e);
	DynamicObject principal = (DynamicObject) this.getModel().getValue("jrx_principal");
	//查看领取部门和负责人
	if(principal==null) {
	    DynamicObject creator = (DynamicObject) this.getModel().getValue("creator");
	    if(creator!=null) {
		//查看领取部门和负责人
		getdptinfo(creator,"jrx_transferdpt","jrx_principal");
	    }
	}
	
	DynamicObject recipient = (DynamicObject) this.getModel().getValue("jrx_recipient");
	// The recipient defaults are applied only while the recipient is empty.
	if(recipient == null) {
	    setrecipient();
	  }
    }
    
    

    //根据用户获取部门 负责人
    private void getdptinfo(DynamicObject user, String dpt ,String principal) {
	    // dpt receives the user's main organization id; principal receives the first manager of
	    // that organization, or is cleared when the organization has no managers.
	    long userMainOrgId = UserServiceHelper.getUserMainOrgId(user.getLong("id"));
		this.getModel().setValue(dpt, userMainOrgId);
	    List<Long> managersOfOrg = UserServiceHelper.getManagersOfOrg(userMainOrgId);
		if(managersOfOrg.size()>0) {
			this.getModel().setValue(principal, managersOfOrg.get(0));
		}else {
			this.getModel().setValue(principal, null);
		}
    }

    //设置接收人、经办人
    private void setrecipient() {
	// Each of two fixed user numbers is looked up in bos_user; when a number finds no user, the
	// fields it would fill keep their previous values.
	QFilter filter = new QFilter("number", QCP.equals, "015500001154");
	DynamicObject bos_user = QueryServiceHelper.queryOne("bos_user", "id,number", filter.toArray());
	if(bos_user!=null) {
	    getModel().setValue("jrx_recipient", bos_user.getLong("id"));
	    // The receiving department is the main organization of the recipient user found here.
	    long userMainOrgId = UserServiceHelper.getUserMainOrgId(bos_user.getLong("id"));
	    getModel().setValue("jrx_receivingdpt", userMainOrgId);
	}
	
	QFilter filter2 = new QFilter("number", QCP.equals, "015500000593");
	DynamicObject bos_user2 = QueryServiceHelper.queryOne("bos_user", "id,number", filter2.toArray());
	if(bos_user2!=null) {
	    getModel().setValue("jrx_receivingofficer", bos_user2.getLong("id"));
	}
    }
    
    @Override
    public void registerListener(EventObject e) {
	super.registerListener(e);
	this.addClickListeners(new String[] {"jrx_file_filenumber"});
    }
    @Override
    public void click(EventObject e) {
	super.click(e);
	Control source = (Control)e.getSource();
	String key = source.getKey();
	//案卷目录
	if("jrx_file_filenumber".equals(key)) {
	//启用状态
	    QFilter filter = new QFilter("status", QCP.equals, "C").and("enable", QCP.equals, "1");
	    showlist("jrx_archivedirectory",filter);
	}
    }
    //----返回值处理
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
	super.closedCallBack(e);
	String actionId = e.getActionId();
	ListSelectedRowCollection returnData = (ListSelectedRowCollection)e.getReturnData();
	//案卷目录
	if("jrx_archivedirectory".equals(actionId)&&returnData != null) {
		// The first selected row fills the entry's current row; each later selection gets a new
		// row. Picking three rows while row 2 is current fills row 2 and adds two new rows.
		int row = getModel().getEntryCurrentRowIndex("jrx_fileent");
		for (int i = 0; i < returnData.size(); i++) {
			ListSelectedRow listSelectedRow = returnData.get(i);
			Object entryPrimaryKeyValue = listSelectedRow.getEntryPrimaryKeyValue();
			// Each selected row names a directory record and one of its jrx_pigeonhole entry rows;
			// the record is loaded in full and scanned for the entry whose id matches.
			DynamicObject archivedirectory = BusinessDataServiceHelper.loadSingle(listSelectedRow.getPrimaryKeyValue(), "jrx_archivedirectory");
			DynamicObjectCollection pigeonhole = archivedirectory.getDynamicObjectCollection("jrx_pigeonhole");
			for (DynamicObject pige : pigeonhole) {
				if(entryPrimaryKeyValue.equals(pige.get("id"))) {//分录id相同
					if(i!=0) {
						row = getModel().createNewEntryRow("jrx_fileent");
					}
					getModel().setValue("jrx_file_filenumber", pige.get("jrx_filenumber"),row);//件号
					getModel().setValue("jrx_file_piecenumber", pige.get("jrx_piecenumber"),row);//盒号
					getModel().setValue("jrx_file_reference", pige.get("jrx_reference"),row);//档号
					getModel().setValue("jrx_file_autograph", pige.get("jrx_autograph"),row);//文件题名
					getModel().setValue("jrx_file_date", pige.get("jrx_date"),row);//日期
					getModel().setValue("jrx_file_year", pige.get("jrx_year"),row);//年度
					getModel().setValue("jrx_file_author", pige.get("jrx_author"),row);//责任者
					getModel().setValue("jrx_file_security", pige.get("jrx_security"),row);//密级
					getModel().setValue("jrx_file_pagination", pige.get("jrx_pagination"),row);//页数
					getModel().setValue("jrx_file_carrier", pige.get("jrx_carrier"),row);//载体类型
					getModel().setValue("jrx_file_organization", pige.get("jrx_organization"),row);//保管机构
					getModel().setValue("jrx_file_ctimelimit", pige.get("jrx_ctimelimit"),row);//保管期限
					getModel().setValue("jrx_file_casenumber", pige.get("jrx_casenumber"),row);//案卷号
					getModel().setValue("jrx_archivedirectoryid", entryPrimaryKeyValue,row);//案卷分录id
				}
			}
		}
		
	}
	
	
	
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
	super.propertyChanged(e);
	String name = e.getProperty().getName();
	if("jrx_recipient".equals(name)) {
	    DynamicObject value = (DynamicObject) getModel().getValue("jrx_recipient");
	}else if("jrx_archivalsource".equals(name)) {
	    // Changing the archival source clears both entries, then starts one blank row in the entry
	    // for the new source: A gives jrx_fileent, B gives jrx_contractinfoent, any other value
	    // leaves both empty.
	    getModel().deleteEntryData("jrx_fileent");
	    getModel().deleteEntryData("jrx_contractinfoent");
	    Object archivalsource = getModel().getValue("jrx_archivalsource");
	    if("A".equals(archivalsource)) {
		    getModel().createNewEntryRow("jrx_fileent");
	    }else if("B".equals(archivalsource)) {
		    getModel().createNewEntryRow("jrx_contractinfoent");
	    }
	}else if("jrx_file_filenumber".equals(name)) {//案卷件号
	    int row = getModel().getEntryCurrentRowIndex("jrx_fileent");
	    Object jrx_file_filenumber = getModel().getValue("jrx_file_filenumber");
	    // Emptying the file number wipes the rest of the copied directory fields on the current
	    // row.
	    if(ObjectUtils.isEmpty(jrx_file_filenumber)) {
		cleanfileent(row);
	    }
	}
	
    }
    

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs args) {
	super.beforeDeleteRow(args);
	int[] rowIndexs = args.getRowIndexs();
	EntryProp entryProp = args.getEntryProp();
	String keyFieldId = entryProp.getKeyFieldId();
	
    }
    //案卷情况
    private void cleanfileent(int row) {
	// Every field that closedCallBack writes is reset to null, including the stored directory
	// entry id.
	getModel().setValue("jrx_file_filenumber", null,row);//件号	
	getModel().setValue("jrx_file_piecenumber", null,row);//盒号
	getModel().setValue("jrx_file_reference", null,row);//档号
	getModel().setValue("jrx_file_autograph", null,row);//文件题名
	getModel().setValue("jrx_file_date", null,row);//日期
	getModel().setValue("jrx_file_year", null,row);//年度
	getModel().setValue("jrx_file_author", null,row);//责任者
	getModel().setValue("jrx_file_security", null,row);//密级
	getModel().setValue("jrx_file_pagination", null,row);//页数
	getModel().setValue("jrx_file_carrier", null,row);//载体类型
	getModel().setValue("jrx_file_organization", null,row);//保管机构
	getModel().setValue("jrx_file_ctimelimit", null,row);//保管期限
	getModel().setValue("jrx_file_casenumber", null,row);//案卷号
	getModel().setValue("jrx_archivedirectoryid", null,row);//案卷id
    }
    
    
    //弹出列表
    private void showlist(String billkey, QFilter filter) {
	// The list allows multiple selection, and its close callback carries billkey as the action id
	// that closedCallBack checks.
	ListShowParameter showParameter = ShowFormHelper.createShowListForm(billkey, true);
	showParameter.setCloseCallBack(new CloseCallBack(FiletransferEditFormPlugin.this, billkey));
	showParameter.setCustomParam("ismergerows", false);
	// A null filter shows the list unfiltered.
	if(filter !=null) {
	    showParameter.getListFilterParameter().setFilter(filter);
	}
	this.getView().showForm(showParameter);
	
    }
}
