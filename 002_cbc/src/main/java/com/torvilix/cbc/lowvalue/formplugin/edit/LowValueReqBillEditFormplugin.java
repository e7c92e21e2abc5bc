/*
 * Keeps request bill fields in step with user edits. Choosing an applicant fills the applying
 * department from the first work history entry of that user. Changing a material copies its
 * jrx_price into that row's request price. When the form was opened with isxj set to 1, the
 * requested quantity may only go up. afterCreateNewData repeats the applicant lookup, so a new
 * bill starts with a department filled in.
 */
package com.torvilix.cbc.lowvalue.formplugin.edit;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class LowValueReqBillEditFormplugin extends AbstractFormPlugin {

  /**
   * 查询申请部门根据申请人触发
   * @param e
   */
  @Override
  public void propertyChanged (PropertyChangedArgs e){
    super.propertyChanged(e);
    IDataModel model = this.getModel();
    String key = e.getProperty().getName();
    // Only the first change in the set is read. The row index is used for the material row update
    // below.
    int row = e.getChangeSet()[0].getRowIndex();
    if("jrx_applier".equals(key)){
      //获得申请人 id，申请人手机是用户上次填过的，这里不用改
      DynamicObject userid = (DynamicObject) model.getValue("jrx_applier");
      // A cleared applicant empties both phone and department. A chosen applicant updates only the
      // department and leaves phone as entered.
      if(userid!=null){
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
    //申请数量校验逻辑
    if("jrx_reqqty".equals(key)){
      Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
      // isxj must equal the string 1; any other value, or its absence, allows any change in
      // quantity.
      if(customParams!=null&&customParams.containsKey("isxj")&& "1".equals(customParams.get("isxj"))){
        BigDecimal oldvalue = (BigDecimal)e.getChangeSet()[0].getOldValue();
        BigDecimal newvalue = (BigDecimal)e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // Old and new values are compared directly, so neither may be null. For example, lowering
        // 5 to 3 shows the error and restores 5, while raising 5 to 8 is kept.
        if(newvalue.compareTo(oldvalue)<0){
          this.getView().showErrorNotification("在询价节点审批时更改申请数量只能改大不能改小");
          // Restoring the old value fires propertyChanged again, now with new 5 over old 3. That
          // change passes the check, so the revert does not loop.
          this.getModel().setValue("jrx_reqqty",oldvalue,rowIndex);
        }
      }

    }
    //物料变化时带出单价
    if(key.equals("jrx_material")){
      // If the material is cleared, the price already in the row is left unchanged.
      DynamicObject material = (DynamicObject) this.getModel().getValue("jrx_material", row);
      if (material != null) {
        this.getModel().setValue("jrx_reqprice", material.getBigDecimal("jrx_price"),row);
      }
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
    // Like the applicant branch above, only the department is filled from the user. Phone is set
    // only when no applicant is present.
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
