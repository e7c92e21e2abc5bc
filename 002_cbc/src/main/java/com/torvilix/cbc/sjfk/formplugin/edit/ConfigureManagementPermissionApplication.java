/*
 * Fills the permission application form for project configuration management. Every bind writes
 * fixed instructions into jrx_careful. A new bill takes the current user as applicant, with
 * department and position from that user's entry rows, and changing the applicant reloads that
 * user to refill org and jrx_position.
 */
package com.torvilix.cbc.sjfk.formplugin.edit;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
*功能描述：项目配置管理权限申请单
*/
public class ConfigureManagementPermissionApplication  extends AbstractFormPlugin{
	@Override
	public void afterBindData(EventObject e) {
		// This is written on each bind, so any stored jrx_careful value is replaced by this text
		// whenever the form loads.
		String careful="1、申请系统开发负责人指负责所申请系统权限的开发主管；\n"+
					   "2、SVN需告知具体开通的人员名称、SVN地址及读写权限；\n"+
					   "3、申请研发管理平台权限要告知需开通的项目库名称及其它说明；\n"+
					   "4、GIT需告知具体开通的人员名称、需创建的项目组名称、权限范围（owner、master、developer、reporter、guest）";
		this.getModel().setValue("jrx_careful", careful);
		super.afterBindData(e);
	}
    @Override
    public void afterCreateNewData(EventObject e) {
    	String userId = RequestContext.get().getUserId();
    	DynamicObject Obj_user = BusinessDataServiceHelper.loadSingle(userId,"bos_user");
    	DynamicObjectCollection obj_dept = Obj_user.getDynamicObjectCollection("entryentity");
    	// Values are set once per entry row, so the last row's department and position remain. A
    	// user with no entry rows gets neither applicant nor org set, because the applicant is
    	// also set inside the loop.
    	for (DynamicObject dynamicObject : obj_dept) {
    		this.getModel().setValue("jrx_applyuser", Obj_user);
    		DynamicObject Obj_dept = dynamicObject.getDynamicObject("dpt");
    		this.getModel().setValue("org", Obj_dept);
    		this.getModel().setValue("jrx_position", dynamicObject.get("position"));
    	}
    	super.afterCreateNewData(e);
    }
    /**
     * 数据改变自动带出申请人对应部门及对应岗位
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    	// The last entry wins, as on creation; a cleared applicant changes nothing.
    	if ("jrx_applyuser".equals(e.getProperty().getName()) && this.getModel().getValue("jrx_applyuser") != null) {
    	DynamicObject Obj_user = (DynamicObject)this.getModel().getValue("jrx_applyuser");
	    	// The applicant is loaded again by id to read its entryentity rows.
	    	DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(Obj_user.get("id"),"bos_user");
	    	DynamicObjectCollection obj_dept = loadSingle.getDynamicObjectCollection("entryentity");
	    	for (DynamicObject dynamicObject : obj_dept) {
	    		DynamicObject Obj_dept = dynamicObject.getDynamicObject("dpt");
	    		this.getModel().setValue("org", Obj_dept);
	    		this.getModel().setValue("jrx_position", dynamicObject.get("position"));
	    	}
    	}
	    	super.propertyChanged(e);
    }
}
