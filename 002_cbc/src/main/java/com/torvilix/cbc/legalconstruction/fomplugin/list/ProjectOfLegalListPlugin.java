/*
 * Narrows the list query so only rows whose linked jrx_approvalcontent has a jrx_managesort number
 * equal to 008 appear. The condition is added beside the filters that the base setFilter leaves in
 * the event.
 */
package com.torvilix.cbc.legalconstruction.fomplugin.list;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * @类名：ProjectOfLegalListPlugin.java
 * @功能描述：法规项目下拉框内容过滤
 **/
public class ProjectOfLegalListPlugin extends AbstractListPlugin {

  /**
   * 列表查询时追加过滤条件：只显示管理分类编码为 008 的法规项目
   */
  @Override
  public void setFilter(SetFilterEvent e) {
    super.setFilter(e);
    List<QFilter> filterArrayList = e.getQFilters();
    QFilter qFilter1 = new QFilter("jrx_approvalcontent.jrx_managesort.number", "=", "008");
    filterArrayList.add(qFilter1);
  }
}
