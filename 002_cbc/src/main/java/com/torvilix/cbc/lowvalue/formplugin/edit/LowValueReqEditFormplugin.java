/*
 * Branches on the operate key into save, submit and all other operations. Every branch is empty,
 * so each operation goes ahead as the base class decides.
 */
package com.torvilix.cbc.lowvalue.formplugin.edit;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 低值易耗品申请处理类
 */
public class LowValueReqEditFormplugin extends AbstractFormPlugin {
  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs e) {
    super.beforeDoOperation(e);
    FormOperate source = (FormOperate) e.getSource();
    String key = source.getOperateKey();
    if("save".equals(key)){

    }else if("submit".equals(key)){

    }else{

    }
  }
}
