/*
 * Builds extra list filters from custom parameters passed by whichever view opened this list. Up
 * to six valueStr codes become one "in" condition on jrx_approvalcontent.number. Up to three
 * lawruleclass codes become an "in" condition on jrx_lawruleclass.number. An annual name is
 * resolved to a jrx_approvalcontent id and then filtered on. Each group adds its condition only
 * when it found a value, and every added condition sits beside those from the base setFilter.
 */
package com.torvilix.cbc.legalconstruction.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * *.*实现planreportapprov_ListPlugin，planreportapprov.即重写了报批方案明细中
 * * *的方法
 **/
public class Planreportapprov_ListPlugin extends AbstractListPlugin {
  /**
   * 根据规则设置过滤条件
   *
   * @param e
   */
  @Override
  public void setFilter(SetFilterEvent e) {
    super.setFilter(e);
    List<QFilter> filterArrayList = e.getQFilters();
    //接收弹窗传过来的编码
    String valueStr = (String) this.getView().getFormShowParameter().getCustomParam("valueStr");
    // Missing or empty parameters are skipped, so the in list holds only non-empty codes; repeated
    // codes are kept as given.
    List<String> lists = new ArrayList();
    if (valueStr != null && !valueStr.isEmpty()) {
      lists.add(valueStr);
    }
    String valueStr1 = (String) this.getView().getFormShowParameter().getCustomParam("valueStr1");
    if (valueStr1 != null && !valueStr1.isEmpty()) {
      lists.add(valueStr1);
    }
    String valueStr2 = (String) this.getView().getFormShowParameter().getCustomParam("valueStr2");
    if (valueStr2 != null && !valueStr2.isEmpty()) {
      lists.add(valueStr2);
    }
    String valueStr3 = (String) this.getView().getFormShowParameter().getCustomParam("valueStr3");
    if (valueStr3 != null && !valueStr3.isEmpty()) {
      lists.add(valueStr3);
    }
    String valueStr4 = (String) this.getView().getFormShowParameter().getCustomParam("valueStr4");
    if (valueStr4 != null && !valueStr4.isEmpty()) {
      lists.add(valueStr4);
    }
    String valueStr5 = (String) this.getView().getFormShowParameter().getCustomParam("valueStr5");
    if (valueStr5 != null && !valueStr5.isEmpty()) {
      lists.add(valueStr5);
    }
    // When no codes were passed, no condition is added and the list is not narrowed by approval
    // content number.
    if (lists.size() > 0) {
      filterArrayList.add(new QFilter("jrx_approvalcontent.number", "in", lists));
    }

    //接收法规类型界面传过来的编码
    List<String> lawrules = new ArrayList();
    String lawruleclass = (String) this.getView().getFormShowParameter().getCustomParam("lawruleclass");
    if (StringUtils.isNotEmpty(lawruleclass)) {
      lawrules.add(lawruleclass);
    }
    String lawruleclass1 = (String) this.getView().getFormShowParameter().getCustomParam("lawruleclass1");
    if (StringUtils.isNotEmpty(lawruleclass1)) {
      lawrules.add(lawruleclass1);
    }
    String lawruleclass2 = (String) this.getView().getFormShowParameter().getCustomParam("lawruleclass2");
    if (StringUtils.isNotEmpty(lawruleclass2)) {
      lawrules.add(lawruleclass2);
    }
    // An empty lawrules list adds no condition, so the list stays unfiltered by law rule class
    // rather than showing nothing.
    if (lawrules.size() > 0) {
      filterArrayList.add(new QFilter("jrx_lawruleclass.number", "in", lawrules));
    }
    //接收年报名称传过来的参数
    String content = (String) this.getView().getFormShowParameter().getCustomParam("annual");
    if (StringUtils.isNotEmpty(content)) {
      //法规项目 过滤
      QFilter qFilter = new QFilter("name", "=", content);
      // Looks up the approval content record whose name equals the annual parameter, loading only
      // its id field.
      DynamicObject object = BusinessDataServiceHelper.loadSingle("jrx_approvalcontent", "id", qFilter.toArray());
      // If no record matches the name, no condition is added, so an unknown name leaves the list
      // unfiltered by it rather than empty.
      if (object != null && object.getPkValue() != null) {
        QFilter filter = new QFilter("jrx_approvalcontent", "=", object.getPkValue());
        filterArrayList.add(filter);
      }
    }

  }


}
