/*
 * Drives a project detail form whose tab pages hold up to twenty embedded bill lists, each
 * filtered to the project in the model. Before binding, beforeBindData reads the project number
 * and the jrx_class code ("A" to "D"), sets a filter on each relevant list, and hides the tab
 * pages that do not apply to that code. afterBindData then hides four field panels for any code
 * other than "A". registerListener hooks every list to hyperLinkClick, which opens the clicked row
 * read-only in a new main tab, and propertyChanged recomputes jrx_notreceived from the project's
 * contract tax rows whenever jrx_addup changes.
 */
package com.torvilix.cbc.project.formplugin.edit;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.userconfig.UserConfigDistributeCache;

/**
 * 项目信息查看详情
 *
 */
public class ProjectinfoEditFormplugin extends AbstractFormPlugin implements HyperLinkClickListener {
    /**
     * Only delegates to the base class; a new record gets no list filters or tab changes here.
     */
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * Runs before controls are bound, so the filters and visibility set here are in place when the
     * lists first load. The final visible tab set for each code comes from several later blocks
     * that hide pages and show them again in sequence: "A" ends with jrx_tabpageap, pages 1 to 6
     * and pages 10 to 13; "B" with page 8 and pages 11 to 17; "C" with pages 7, 18 and 19; "D"
     * with pages 9 to 13. A null code hides nothing.
     */
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //项目编号
        String number = (String) getModel().getValue("number");
        // This code picks the first branch below and guards every later block; a code outside "A"
        // to "D" still reaches the shared filters and the "not B" and "not C" hides.
        String type = (String) getModel().getValue("jrx_class");

        //tab控制
        Tab tab = getControl("jrx_tabap");
        // With a null number none of the filters or visibility changes below run, so every list
        // stays unfiltered and every tab keeps its designed state.
        if (number != null) {
            // Each branch hides the main-list pages of the other three codes, plus jrx_tabpageap6
            // for every code but "A". It then filters its own main list by the project number on a
            // field specific to that list, and makes that page the active tab.
            if (type != null && type.equals("A")) {//如果项目分类是工程类
                getView().setVisible(false, new String[]{"jrx_tabpageap7", "jrx_tabpageap8", "jrx_tabpageap9"});
                BillList billlist = (BillList) getView().getControl("jrx_billlistap");
                billlist.setFilter(new QFilter("jrx_projectno", QCP.equals, number));
                tab.activeTab("jrx_tabpageap");
            } else if (type != null && type.equals("B")) {//如果项目分类是劳务类
                getView().setVisible(false, new String[]{"jrx_tabpageap", "jrx_tabpageap7", "jrx_tabpageap6", "jrx_tabpageap9"});
                BillList billlist = (BillList) getView().getControl("jrx_billlistap8");
                billlist.setFilter(new QFilter("jrx_prono", QCP.equals, number));
                tab.activeTab("jrx_tabpageap8");
            } else if (type != null && type.equals("C")) {//如果项目分类是财务类
                getView().setVisible(false, new String[]{"jrx_tabpageap", "jrx_tabpageap8", "jrx_tabpageap6", "jrx_tabpageap9"});
                BillList billlist = (BillList) getView().getControl("jrx_billlistap7");
                // List 7 gets its condition through a FilterParameter instead of setFilter, as
                // lists 18 and 19 do further down.
                FilterParameter filterParameter = new FilterParameter();
                QFilter qFilter = new QFilter("jrx_project", QCP.equals, number);
                //过滤项目编号
                filterParameter.setFilter(qFilter);
                billlist.setFilterParameter(filterParameter);
                tab.activeTab("jrx_tabpageap7");
            } else if (type != null && type.equals("D")) {//如果项目分类是贸易类
                getView().setVisible(false, new String[]{"jrx_tabpageap", "jrx_tabpageap8", "jrx_tabpageap6", "jrx_tabpageap7"});
                BillList billlist = (BillList) getView().getControl("jrx_billlistap9");
                //过滤项目编号
                billlist.setFilter(new QFilter("jrx_serialnumber", QCP.equals, number));
                tab.activeTab("jrx_tabpageap9");
            }
            //工程类语句过滤

            //信息性质 (投标说明书，包围合同，分包合同) 来自项目信息，前四项放在上方标签栏中，分包合同与业务类型为“工程分包”的合同信息关联，自动显示
            //项目费用分配:来自项目信息 项目费用分配明细
            BillList billlist1 = (BillList) getView().getControl("jrx_billlistap1");
            //项目费用分配:校验项目编号所在项目
            billlist1.setFilter(new QFilter("jrx_project", QCP.equals, number));

            //投标说明书：项目信息-招投标说明书，分包合同：关联合同=项目信息.项目编号
            // 包围合同：业务类型为包围合同
            BillList billlist2 = (BillList) getView().getControl("jrx_billlistap2");
            // Rows match when either the contract's project number or jrx_pnum equals the project
            // number. An and condition is then added requiring jrx_csno.jrx_iesort to be "A"; list
            // 10 below builds the same condition with "B".
            QFilter qFilter2 = new QFilter("jrx_conentproject.jrx_projectnumber.number", QCP.in, number)
                    .or(new QFilter("jrx_pnum.number", QCP.equals, number));
            qFilter2.and("jrx_csno.jrx_iesort", QCP.equals, "A");
            billlist2.setFilter(qFilter2);

            //项目里程碑:来自项目信息 项目里程碑 项目编号
            BillList billlist3 = (BillList) getView().getControl("jrx_billlistap3");
            billlist3.setFilter(new QFilter("jrx_projectnumbers", QCP.equals, number));
            //请款信息:来自应落地请款计划 合同编号=合同信息 关联项目编号=当前项目编号
            BillList billlist4 = (BillList) getView().getControl("jrx_billlistap4");
            // The number is reached through each row's contract, so a row appears only when its
            // contract points at this project.
            billlist4.setFilter(new QFilter("jrx_contractno.jrx_projectno.number", QCP.equals, number));

            //物料采购汇总表: 项目编号=jrx_projectno.number
            BillList billlist5 = (BillList) getView().getControl("jrx_billlistap5");
            billlist5.setFilter(new QFilter("jrx_projectno.number", QCP.equals, number));

            //实体设备采购需求明细表   项目编号 =
            BillList billlist6 = (BillList) getView().getControl("jrx_billlistap6");
            billlist6.setFilter(new QFilter("jrx_parentno.number", QCP.equals, number));


            //劳务类语句
            //投标说明书(分包合同)：项目编号=jrx_conentproject.jrx_projectnumber.number   或
            // （包围合同：jrx_pnum.number，业务类型为包围合同）
            BillList billList10 = (BillList) getView().getControl("jrx_billlistap10");
            // This filter is set for every non-null code, although page 10 ends up visible only
            // for codes "A" and "D".
            QFilter qFilter10 = new QFilter("jrx_conentproject.jrx_projectnumber.number", QCP.in, number)
                    .or(new QFilter("jrx_pnum.number", QCP.equals, number));
            qFilter10.and("jrx_csno.jrx_iesort", QCP.equals, "B");

            billList10.setFilter(qFilter10);

            // Lists 11 to 13 are filtered for every non-null code other than "C"; under "C" their
            // pages are hidden below, so they are left unfiltered.
            if (type != null && !type.equals("C")) {
                BillList billList11 = (BillList) getView().getControl("jrx_billlistap11");
                billList11.setFilter(new QFilter("jrx_projectentry.jrx_projectinfo.number",
                        QCP.equals, number));

                BillList billList12 = (BillList) getView().getControl("jrx_billlistap12");
                billList12.setFilter(new QFilter("jrx_bidproject.number", QCP.equals, number));

                //应落地请款计划  合同编号=合同信息 关联项目编号=当前项目编号
                BillList billList13 = (BillList) getView().getControl("jrx_billlistap13");
                billList13.setFilter(new QFilter("jrx_contractinfo.jrx_projectno.number", QCP.equals, number));

            }
            //如果类型不是劳务类隐藏
            if (type != null && !type.equals("B")) {
                // Pages 2 and 14 to 17 are hidden for every code except "B". For "A", page 2 is
                // shown again near the end of the method, so that later setVisible(true) has to
                // stay after this call.
                getView().setVisible(false, new String[]{"jrx_tabpageap2",
                        "jrx_tabpageap14", "jrx_tabpageap15",
                        "jrx_tabpageap16", "jrx_tabpageap17"});
            }
            //财务类语句
            if (type != null && type.equals("C")) {
                BillList billList18 = (BillList) getView().getControl("jrx_billlistap18");
                FilterParameter filterParameter = new FilterParameter();
                QFilter qFilter = new QFilter("jrx_project.number", QCP.equals, number);
                //过滤项目编号
                filterParameter.setFilter(qFilter);
                billList18.setFilterParameter(filterParameter);
                //合同信息：关联项目所在项目编号
                BillList billList19 = (BillList) getView().getControl("jrx_billlistap19");
                // Removes the current user's saved configuration for jrx_contractinfo, first from
                // the distributed cache and then from stored settings. This runs before list 19's
                // filter parameter is applied, on every bind of a code "C" project.
                UserConfigDistributeCache.removeDistributeCache(RequestContext.get().getUserId(), "jrx_contractinfo");
                // Long.parseLong needs the request's user id to be a numeric string; otherwise a
                // NumberFormatException stops the binding.
                UserConfigServiceHelper.clearSetting(Long.parseLong(RequestContext.get().getUserId()), "jrx_contractinfo");
                FilterParameter filterParameter19 = new FilterParameter();
                QFilter qFilter19 = new QFilter("jrx_projectno.number", QCP.equals, number);
                // Contracts match either directly on jrx_projectno or through
                // jrx_coninfoproject.jrx_projectnumber.
                qFilter19.or(new QFilter("jrx_coninfoproject.jrx_projectnumber.number", QCP.in, number));
                //过滤项目编号
                filterParameter19.setFilter(qFilter19);
                billList19.setFilterParameter(filterParameter19);
                //如果类型是财务类则隐藏其他页签
                getView().setVisible(false, new String[]{
                        "jrx_tabpageap1", "jrx_tabpageap2", "jrx_tabpageap10",
                        "jrx_tabpageap3", "jrx_tabpageap4", "jrx_tabpageap5",
                        "jrx_tabpageap11", "jrx_tabpageap12", "jrx_tabpageap13",
                        "jrx_tabpageap14", "jrx_tabpageap15", "jrx_tabpageap16",
                        "jrx_tabpageap17"
                });
            } else {
                //如果类型不是财务类则隐藏
                if (type != null && !type.equals("C")) {
                    // For every non-null code other than "C", the two pages used only by "C" are
                    // hidden.
                    getView().setVisible(false, new String[]{"jrx_tabpageap18", "jrx_tabpageap19"});
                }
            }

            //劳务类的过滤
            if (type != null && type.equals("B")) {
                BillList billlist14 = (BillList) getView().getControl("jrx_billlistap14");
                // Lists 14 and 15 compare jrx_project.jrx_projectno with the number, while lists
                // 16 and 17 compare jrx_rsno.number. Their four pages stay visible only for "B".
                billlist14.setFilter(new QFilter("jrx_project.jrx_projectno", QCP.equals, number));

                BillList billlist15 = (BillList) getView().getControl("jrx_billlistap15");
                billlist15.setFilter(new QFilter("jrx_project.jrx_projectno", QCP.equals, number));

                BillList billlist16 = (BillList) getView().getControl("jrx_billlistap16");
                billlist16.setFilter(new QFilter("jrx_rsno.number", QCP.equals, number));

                BillList billlist17 = (BillList) getView().getControl("jrx_billlistap17");
                billlist17.setFilter(new QFilter("jrx_rsno.number", QCP.equals, number));

                // Hides pages 1 to 5 and page 10, whose lists were filtered above regardless of
                // code.
                getView().setVisible(false, new String[]{"jrx_tabpageap3", "jrx_tabpageap1", "jrx_tabpageap5",
                        "jrx_tabpageap4", "jrx_tabpageap2", "jrx_tabpageap10"});
            }
            //贸易类隐藏
            if (type != null && type.equals("D")) {
                // Across this block and the one below, "D" loses pages 1, 3, 4 and 5, while pages
                // 10 to 13 stay visible.
                getView().setVisible(false, new String[]{
                        "jrx_tabpageap1", "jrx_tabpageap5",
                        "jrx_tabpageap4"
                });
            }
            //如果类型是工程类则显示信息性质
            if (type != null && type.equals("A")) {
                // Shows page 2 again for "A" after the "not B" block above hid it; moving this
                // call earlier would leave the page hidden.
                getView().setVisible(true, new String[]{"jrx_tabpageap2"});
            }
            //如果类型是贸易类则隐藏项目里程碑
            if (type != null && type.equals("D")) {
                getView().setVisible(false, new String[]{"jrx_tabpageap3"});
            }
        }
    }

    /**
     * "A".equals(type) is false for a null code too, so the four panels stay visible only when the
     * code is exactly "A".
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //非工程类隐藏相关面板
        Object type = this.getModel().getValue("jrx_class");
        if (!"A".equals(type)) {
            this.getView().setVisible(false,
                    new String[]{"jrx_fieldsetpanelap", "jrx_fieldsetpanelap1", "jrx_advconap", "jrx_advconap1"});
        }
    }

    /**
     * Attaches this plugin as the hyperlink listener of all twenty lists, jrx_billlistap and
     * jrx_billlistap1 to jrx_billlistap19, so hyperLinkClick serves every tab.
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

        BillList billList10 = (BillList) this.getControl("jrx_billlistap10"); // 获取列表控件
        billList10.addHyperClickListener(this);

        BillList billList11 = (BillList) this.getControl("jrx_billlistap11"); // 获取列表控件
        billList11.addHyperClickListener(this);

        BillList billList12 = (BillList) this.getControl("jrx_billlistap12"); // 获取列表控件
        billList12.addHyperClickListener(this);

        BillList billList13 = (BillList) this.getControl("jrx_billlistap13"); // 获取列表控件
        billList13.addHyperClickListener(this);

        BillList billList14 = (BillList) this.getControl("jrx_billlistap14"); // 获取列表控件
        billList14.addHyperClickListener(this);

        BillList billList15 = (BillList) this.getControl("jrx_billlistap15"); // 获取列表控件
        billList15.addHyperClickListener(this);

        BillList billList16 = (BillList) this.getControl("jrx_billlistap16"); // 获取列表控件
        billList16.addHyperClickListener(this);

        BillList billList17 = (BillList) this.getControl("jrx_billlistap17"); // 获取列表控件
        billList17.addHyperClickListener(this);

        BillList billList18 = (BillList) this.getControl("jrx_billlistap18"); // 获取列表控件
        billList18.addHyperClickListener(this);

        BillList billList19 = (BillList) this.getControl("jrx_billlistap19"); // 获取列表控件
        billList19.addHyperClickListener(this);
    }


    /**
     * Reacts only to jrx_addup, so any change event raised by the setValue on jrx_notreceived
     * falls through without recomputing. The result is the sum of jrx_sumtax over every row of
     * every matching contract's jrx_contracttax entry, minus jrx_addup. For example, one contract
     * with rows 100 and 30.5, a second with 50, and jrx_addup 80 give 180.5 - 80 = 100.5. With no
     * matching contracts the result is the negation of jrx_addup.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        //累计请款金额	未收账款	累计收款金额
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        if (name.equals("jrx_addup")) {
            //累计收款金额
            BigDecimal addup = (BigDecimal) this.getModel().getValue("jrx_addup");
            Object number = this.getModel().getValue("number");
            //项目信息 =当前项目编号
            QFilter contract = new QFilter("jrx_projectno.number", QCP.equals, number);
            //合同信息
            DynamicObject[] load = BusinessDataServiceHelper.load("jrx_contractinfo",
                    "id,name", contract.toArray());

            //项目下所有合同税额
            BigDecimal counttax = new BigDecimal(BigInteger.ZERO);
            // The first query fetches only id and name, so each contract is reloaded in full with
            // loadSingle to reach its entry rows. That costs one query plus one per contract.
            for (DynamicObject dynamicObject : load) {
                DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"),
                        "jrx_contractinfo");
                //获取合同中收款计划
                DynamicObjectCollection contracttax =
                        loadSingle.getDynamicObjectCollection("jrx_contracttax");
                //循环收款计划
                for (DynamicObject contra : contracttax) {
                    //合同金额+税额
                    counttax = counttax.add(contra.getBigDecimal("jrx_sumtax"));
                }
            }
            //未收账款
            //合同金额税额相加-累计收款金额
            this.getModel().setValue("jrx_notreceived", counttax.subtract(addup));
        }
    }


    /**
     * 点击列表超链接，以只读方式打开对应单据
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // The list is taken from the event source, so one handler serves every registered list.
        // The list's entity id becomes the form id, so each row opens in its own bill form.
        // Nothing opens when no row is selected.
        BillList source = (BillList) event.getSource();
        ListSelectedRow listSelectedRow = source.getCurrentSelectedRowInfo();
        if (listSelectedRow != null) {
            BillShowParameter showparameter = new BillShowParameter();
            // 主键与表单标识
            showparameter.setPkId(listSelectedRow.getPrimaryKeyValue());
            showparameter.setFormId(source.getEntityId());
            // 打开方式
            showparameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showparameter.setPkId(listSelectedRow.getPrimaryKeyValue());
            // 以只读展示进行打开
            showparameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showparameter);
        }
    }
}
