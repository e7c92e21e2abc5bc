/*
 * Fills use bill fields from other fields. Picking an applicant loads that user to fill phone and
 * the department from the first work history entry, or clears both when the applicant is emptied.
 * Changing the use quantity copies it into the audited quantity. afterCreateNewData repeats the
 * department lookup, but not the phone, for a new bill.
 */
package com.torvilix.cbc.lowvalue.formplugin.edit;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 领用单字段带出处理类
 */
public class LowValueuSeBillEditFormPlugin extends AbstractFormPlugin {

  /**
   * 审核数量与申请数量联动
   * 申请数量
   * 查询申请部门和电话根据申请人触发
   *
   * @param e
   */
  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    IDataModel model = this.getModel();
    String key = e.getProperty().getName();
    e.getChangeSet()[0].getRowIndex();
    if ("jrx_applier".equals(key)) {
      //获得申请人 id，申请人手机是用户上次填过的，这里不用改
      DynamicObject userid = (DynamicObject) model.getValue("jrx_applier");
      // Unlike the request bill plugin, this branch also copies the user's phone.
      if (userid != null) {
        //去查用户实体
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userid.getPkValue(), "bos_user");
        //取出用户对应的工作经历
        DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
        //带出手机号
        model.setValue("jrx_phone", user.getString("phone"));
        //带出申请部门
        model.setValue("jrx_applydept", entryentity.isEmpty() ? null : entryentity.get(0).get("dpt"));
      } else {
        //if没匹配到就置空
        model.setValue("jrx_phone", null);
        // Both fields are cleared together, so no department stays behind from a previous
        // applicant.
        model.setValue("jrx_applydept", null);
      }
    }
    //申请数量改变获取审核数量根据此改变
    if(key.equals("jrx_useqty")){
      // The audit quantity is overwritten each time the use quantity changes, so any audit
      // quantity typed earlier is lost.
      Object quantity = this.getModel().getValue("jrx_useqty");
      this.getModel().setValue("jrx_auditqty", quantity);
    }
  }

  /**
   * 新建获取申请人
   * @param e
   */
  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    IDataModel model = this.getModel();
    //获得申请人 id，申请人手机是用户上次填过的，这里不用改
    DynamicObject userid = (DynamicObject) model.getValue("jrx_applier");
    // Only the department is filled here; phone keeps whatever value the new bill already holds.
    if(userid!=null) {
      //去查用户实体
      DynamicObject user = BusinessDataServiceHelper.loadSingle(userid.getPkValue(), "bos_user");
      //取出用户对应的工作经历
      DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
      //带出申请部门
      model.setValue("jrx_applydept", entryentity.isEmpty() ? null : entryentity.get(0).get("dpt"));
    }else {
      //if没匹配到就置空
      model.setValue("jrx_phone",null);
      model.setValue("jrx_applydept",null);
    }

  }
}
