/*
 * Drives a project detail view that gets the project number and type code from custom show
 * parameters instead of from a data model. beforeBindData hides tab pages and filters seven lists
 * by that number: the type's own main list plus lists 1 to 6. registerListener hooks ten lists to
 * hyperLinkClick and the btnok button to click. hyperLinkClick works out the list from the active
 * tab and opens the selected row in a modal window, while btnok only refreshes the view.
 */
package com.torvilix.cbc.project.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * 查看详情
 *
 */
public class ProjectinfoLookEditFormplugin extends AbstractFormPlugin implements ListRowClickListener, HyperLinkClickListener {
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * Both values come from the caller's show parameters. If number is missing nothing is filtered
     * or hidden, and a null or unknown type still filters lists 1 to 6. No tab is activated here,
     * and pages 1 to 6 are never hidden.
     */
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 传过来的项目编号
        String number = (String) this.getView().getFormShowParameter().getCustomParam("number");
        String type = (String) this.getView().getFormShowParameter().getCustomParam("type");

        if (number != null) {
            // Each branch hides the main-list pages of the other codes, plus jrx_tabpageap6 for
            // every code but "A", and filters only its own main list.
            if (type != null && type.equals("A")) {//如果项目分类是工程类
                getView().setVisible(false, new String[]{"jrx_tabpageap7", "jrx_tabpageap8", "jrx_tabpageap9"});
                BillList billlist = (BillList) getView().getControl("jrx_billlistap");
                billlist.setFilter(new QFilter("jrx_projectno", QCP.equals, number));
            } else if (type != null && type.equals("B")) {//如果项目分类是劳务类
                getView().setVisible(false, new String[]{"jrx_tabpageap", "jrx_tabpageap7", "jrx_tabpageap6", "jrx_tabpageap9"});
                BillList billlist = (BillList) getView().getControl("jrx_billlistap8");
                billlist.setFilter(new QFilter("jrx_prono", QCP.equals, number));
            } else if (type != null && type.equals("C")) {//如果项目分类是财务类
                getView().setVisible(false, new String[]{"jrx_tabpageap", "jrx_tabpageap8", "jrx_tabpageap6", "jrx_tabpageap9"});
                BillList billlist = (BillList) getView().getControl("jrx_billlistap7");
                //过滤项目编号
                billlist.setFilter(new QFilter("jrx_project", QCP.equals, number));
            } else if (type != null && type.equals("D")) {//如果项目分类是贸易类
                getView().setVisible(false, new String[]{"jrx_tabpageap", "jrx_tabpageap8", "jrx_tabpageap6", "jrx_tabpageap7"});
                BillList billlist = (BillList) getView().getControl("jrx_billlistap9");
                //过滤项目编号
                billlist.setFilter(new QFilter("jrx_serialnumber", QCP.equals, number));
            }
            //工程类语句过滤
            BillList billlist1 = (BillList) getView().getControl("jrx_billlistap1");
            //项目费用分配:校验项目编号所在项目
            billlist1.setFilter(new QFilter("jrx_project", QCP.equals, number));
            //投标说明书：项目编号 =jrx_pnum.number
            BillList billlist2 = (BillList) getView().getControl("jrx_billlistap2");
            // Only jrx_pnum is compared here; no condition on jrx_csno is added.
            QFilter qFilter2 = new QFilter("jrx_pnum.number", QCP.equals, number);
            billlist2.setFilter(qFilter2);
            //项目里程碑  项目编号
            BillList billlist3 = (BillList) getView().getControl("jrx_billlistap3");
            billlist3.setFilter(new QFilter("jrx_projectnumbers", QCP.equals, number));
            //请款信息: jrx_rsno.number=当前项目编号
            BillList billlist4 = (BillList) getView().getControl("jrx_billlistap4");
            // Request rows are matched on jrx_rsno.number rather than through a contract.
            billlist4.setFilter(new QFilter("jrx_rsno.number", QCP.equals, number));
            //物料采购汇总表: 项目编号=jrx_projectno.number
            BillList billlist5 = (BillList) getView().getControl("jrx_billlistap5");
            billlist5.setFilter(new QFilter("jrx_projectno.number", QCP.equals, number));
            //实体设备采购需求明细表   项目编号 =
            BillList billlist6 = (BillList) getView().getControl("jrx_billlistap6");
            billlist6.setFilter(new QFilter("jrx_parentno.number", QCP.equals, number));
        }
    }

    /**
     * Ten lists, jrx_billlistap and jrx_billlistap1 to jrx_billlistap9, are hooked to
     * hyperLinkClick, and btnok is hooked to click.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //获取确定按钮并添加单击事件
        this.addClickListeners(new String[]{"btnok"});
        BillList billList = (BillList) this.getControl("jrx_billlistap"); // 获取列表控件
        billList.addHyperClickListener(this);

        BillList billList1 = (BillList) this.getControl("jrx_billlistap1"); // 获取列表控件
        billList1.addHyperClickListener(this);

        BillList billList2 = (BillList) this.getControl("jrx_billlistap2"); // 获取列表控件
        billList2.addHyperClickListener(this);

        BillList billList3 = (BillList) this.getControl("jrx_billlistap3"); // 获取列表控件
        billList3.addHyperClickListener(this);

        BillList billList4 = (BillList) this.getControl("jrx_billlistap4"); // 获取列表控件
        billList4.addHyperClickListener(this);

        BillList billList5 = (BillList) this.getControl("jrx_billlistap5"); // 获取列表控件
        billList5.addHyperClickListener(this);

        BillList billList6 = (BillList) this.getControl("jrx_billlistap6"); // 获取列表控件
        billList6.addHyperClickListener(this);

        BillList billList7 = (BillList) this.getControl("jrx_billlistap7"); // 获取列表控件
        billList7.addHyperClickListener(this);

        BillList billList8 = (BillList) this.getControl("jrx_billlistap8"); // 获取列表控件
        billList8.addHyperClickListener(this);

        BillList billList9 = (BillList) this.getControl("jrx_billlistap9"); // 获取列表控件
        billList9.addHyperClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // 1.获取触发事件的按钮
        Button source = (Button) evt.getSource();
        // 2.判断是否是需要处理的按钮
        String key = source.getKey();
        if ("btnok".equals(key)) {
            // 刷新视图
            this.getView().updateView();
        }

    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        ListRowClickListener.super.listRowClick(evt);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
    }

    /**
     * 点击列表超链接，以弹窗方式打开对应单据
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // 1 获取当前的页签
        Tab tabap = (Tab) this.getControl("jrx_tabap");
        // The list is chosen from the active tab, not from the event source: tab key
        // jrx_tabpageapN maps to jrx_billlistapN. With page 4 active, for example, a click reads
        // the selected row of jrx_billlistap4. Any other tab key leaves billList null, and nothing
        // opens.
        String tab = tabap.getCurrentTab();
        BillList billList = null;
        //通过当前页签找到对应的列表
        switch (tab) {
            case "jrx_tabpageap1":
                billList =  (BillList) this.getView().getControl("jrx_billlistap1");
                break;
            case "jrx_tabpageap2":
                billList =  (BillList) this.getView().getControl("jrx_billlistap2");
                break;
            case "jrx_tabpageap3":
                billList =  (BillList) this.getView().getControl("jrx_billlistap3");
                break;
            case "jrx_tabpageap4":
                billList =  (BillList) this.getView().getControl("jrx_billlistap4");
                break;
            case "jrx_tabpageap5":
                billList =  (BillList) this.getView().getControl("jrx_billlistap5");
                break;
            case "jrx_tabpageap6":
                billList =  (BillList) this.getView().getControl("jrx_billlistap6");
                break;
            case "jrx_tabpageap7":
                billList =  (BillList) this.getView().getControl("jrx_billlistap7");
                break;
            case "jrx_tabpageap8":
                billList =  (BillList) this.getView().getControl("jrx_billlistap8");
                break;
            case "jrx_tabpageap9":
                billList =  (BillList) this.getView().getControl("jrx_billlistap9");
                break;
            case "jrx_tabpageap":
                billList =  (BillList) this.getView().getControl("jrx_billlistap");
                break;
            default:
                break;
        }

        //判断是否找到对应列表
        if (billList != null) {
            // When the list has no selected row, nothing opens.
            ListSelectedRow listSelectedRow = billList.getCurrentSelectedRowInfo();

            if (listSelectedRow != null) {
                BillShowParameter showparameter = new BillShowParameter();
                // 主键与表单标识
                showparameter.setPkId(listSelectedRow.getPrimaryKeyValue());
                // The list's entity id becomes the form id, so the row opens in its own bill form.
                // Its primary key is set both as the form key and as the custom parameter "id".
                showparameter.setFormId(billList.getEntityId());
                // 打开方式
                showparameter.getOpenStyle().setShowType(ShowType.Modal);
                // 主键ID
                showparameter.setCustomParam("id",listSelectedRow.getPrimaryKeyValue());

                this.getView().showForm(showparameter);
            }
        }
    }
}
