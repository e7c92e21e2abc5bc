/*
 * A form plugin that lists contracts of category "02" for a chosen org and evaluation period, then
 * runs a generation operation on the rows the user selects. Clicking jrx_btnquery calls
 * clickQuery, which reads the org and period fields from the model, collects the ids of matching
 * contracts that have no jrx_supevaluation record yet, and applies that filter to the
 * jrx_billlistap list. After the generation operation, afterDoOperation passes the same two field
 * ids as option variables to the generation operation on jrx_contractinfo and shows its result.
 * When that result has no message, it re-runs clickQuery. Both paths stop with a tip notification
 * when the org or period is empty.
 */
package com.torvilix.cbc.sup.formplugin.edit;

import com.torvilix.cbd.common.util.CBDUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;

public class AnnualplangenerationEditPlugin extends AbstractFormPlugin   {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The cast holds because registerListener adds a click listener only for jrx_btnquery,
        // which is a button.
        Button source =  (Button) evt.getSource();
        String name = source.getKey();
        if ("jrx_btnquery".equals(name)) {
            this.clickQuery(evt);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        boolean isBarItemAp = "jrx_baritemap".equals(itemKey);
    }

    @Override
    public void afterDoOperation( AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        BillList list = (BillList) this.getControl("jrx_billlistap");
        // The selected rows are read before the operate key is checked, and their primary keys are
        // the contracts the generation operation runs on.
        Object[] primaryKeyValues = list.getSelectedRows().getPrimaryKeyValues();
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        if ("generation".equals(operateKey)) {
            OperateOption create = OperateOption.create();
            //查询数据
            DynamicObject evaluationperiod = (DynamicObject) this.getModel().getValue("jrx_evaluationperiod");
            DynamicObject org = (DynamicObject) this.getModel().getValue("jrx_orgfield");
            if(org==null){
                this.getView().showTipNotification("\u93b5\u57ae\u59d9\u95ae\u3129\u68ec\u6d93\u5d88\u5158\u6d93\u8679\u2516!");
                return;
            }
            if(evaluationperiod==null){
                this.getView().showTipNotification("\u93c8\u71bc\u68ff\u6d93\u5d88\u5158\u6d93\u8679\u2516!");
                return;
            }
            if (evaluationperiod != null) {
                // The operation receives these ids as string variables under the keys
                // evaluationperiod and orgid.
                create.setVariableValue("evaluationperiod", evaluationperiod.getString("id"));
            }
            create.setVariableValue("orgid", org.getString("id"));
            OperationResult executeOperate = OperationServiceHelper.executeOperate("generation", "jrx_contractinfo", primaryKeyValues, create);
            InteractionContext interactionContext = executeOperate.getInteractionContext();
            // An erreMessage in the custom show parameters takes precedence: it is shown as an
            // error and the normal operation result is not shown.
            if (interactionContext!=null){
                Map<String, String> custShowParameter = interactionContext.getCustShowParameter();
                String erreMessage = custShowParameter.get("erreMessage");
                if (StringUtils.isNotEmpty(erreMessage)){
                    this.getView().showErrorNotification(erreMessage);
                    return;
                }
            }
            // An empty message is treated as success, so a default message is set and the list is
            // queried again; clickQuery never reads its event argument, so null is passed.
            if (StringUtils.isEmpty(executeOperate.getMessage())) {
                executeOperate.setMessage("\u9422\u71b8\u579a\u9a9e\u6751\u5bb3\u7487\u52ea\u73af\u9357\u66df\u579a\u9354\ufffd!");
                this.clickQuery(null);
            }
            this.getView().showOperationResult(executeOperate);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without these registrations the click and itemClick overrides would not be called for
        // these controls.
        this.addClickListeners(new String[]{"jrx_btnquery"});
        this.addItemClickListeners(new String[]{"jrx_baritemap"});
    }

    public void clickQuery(EventObject evt) {
        FilterParameter fp = new FilterParameter();
        DynamicObject org = (DynamicObject) this.getModel().getValue("jrx_orgfield");
        // The base filter limits the list to contract category number "02" and, further down, to
        // contracts created by the selected org.
        QFilter qf = new QFilter("jrx_csort.number", "=", "02");
        if(org==null){
            this.getView().showTipNotification("\u93b5\u57ae\u59d9\u95ae\u3129\u68ec\u6d93\u5d88\u5158\u6d93\u8679\u2516!");
            return;
        }
        //查询数据
        DynamicObject evaluationperiod = (DynamicObject) this.getModel().getValue("jrx_evaluationperiod");
        if(evaluationperiod==null){
            this.getView().showTipNotification("\u93c8\u71bc\u68ff\u6d93\u5d88\u5158\u6d93\u8679\u2516!");
            return;
        }
        qf.and("createorg.id","=",org.get("id"));
        if (evaluationperiod!=null){
            //过滤掉已生成评价记录的合同
            SimpleDateFormat sdfdate = CBDUtils.sdfDate;
            // The period name must be a plain year, because getInt reads it as a number. For
            // "2023" the range is 2023-01-01 to 2024-01-01. On a ParseException the id filter is
            // given an empty list, and the list shows no contracts.
            try {
                //评价期间开始一天
                Date startDate = sdfdate.parse(evaluationperiod.getString("name")+"-01-01");
                //评价期间结束一天
                Date endDate = sdfdate.parse((evaluationperiod.getInt("name")+1)+"-01-01");
                // The first set is contracts created within the period year, with both bounds
                // inclusive, so the instant 2024-01-01 00:00 still counts toward 2023.
                QFilter createqFilter = new QFilter("createtime",">=",startDate);
                createqFilter.and("createtime","<=",endDate);
                createqFilter.and("jrx_csort.number","=","02");
                createqFilter.and("createorg.id","=",org.getLong("id"));
                // The select includes an entry field, so each contract can come back once per
                // jrx_oppositentry row, and each row is checked against its own supplier.
                DynamicObjectCollection jrxContractinfo = QueryServiceHelper.query("jrx_contractinfo", "id,jrx_oppositentry.jrx_itemclassfield", createqFilter.toArray());
                List<Long> list = new ArrayList<>();
                jrxContractinfo.forEach(contractRow -> {
                    QFilter filter8 = new QFilter("jrx_evaluationperiod.id","=",evaluationperiod.getLong("id"));
                    filter8.and("jrx_supplierfield.id", "=", contractRow.getLong("jrx_oppositentry.jrx_itemclassfield"));
                    filter8.and("jrx_entryentity.jrx_contract.id", "=", contractRow.getLong("id"));
                    filter8.and("jrx_billsource", "=", "B");
                    // A contract is kept only when no jrx_supevaluation with bill source "B"
                    // exists for the same period, supplier and contract; this runs one query per
                    // returned row.
                    DynamicObject jrxSupevaluation = QueryServiceHelper.queryOne("jrx_supevaluation", "id", filter8.toArray());
                    if (jrxSupevaluation==null){
                        list.add(contractRow.getLong("id"));
                    }
                });
                //合同起止日期与评价期间有交集的合同
                QFilter edateqFilter = new QFilter("jrx_edate",">=",startDate);
                edateqFilter.and(new QFilter("jrx_sdate","<=",endDate));
                edateqFilter.and("jrx_csort.number","=","02");
                edateqFilter.and("createorg.id","=",org.getLong("id"));
                jrxContractinfo = QueryServiceHelper.query("jrx_contractinfo", "id,number,jrx_oppositentry.jrx_itemclassfield", edateqFilter.toArray());
                jrxContractinfo.forEach(contractRow ->{
                    QFilter filter8 = new QFilter("jrx_evaluationperiod.id","=",evaluationperiod.getLong("id"));
                    filter8.and("jrx_supplierfield.id", "=", contractRow.getLong("jrx_oppositentry.jrx_itemclassfield"));
                    filter8.and("jrx_entryentity.jrx_contract.id", "=", contractRow.getLong("id"));
                    filter8.and("jrx_billsource", "=", "B");
                    DynamicObject jrxSupevaluation = QueryServiceHelper.queryOne("jrx_supevaluation", "id", filter8.toArray());
                    if (jrxSupevaluation==null){
                        list.add(contractRow.getLong("id"));
                    }
                });
                // Both sets feed the same list, so a contract that matches twice appears twice,
                // which an in filter ignores. If neither set yields an id, the list is empty and
                // no contracts are shown.
                qf.and("id","in",list);
            } catch (ParseException e) {
                e.printStackTrace();
                qf.and("id","in",new ArrayList<Long>());
                this.getView().showTipNotification("评价期间名称不是有效年份!");
            }
        }
        fp.setFilter(qf);
        // Refreshing and clearing the selection keeps rows that were selected under an earlier
        // filter from being passed to a later generation.
        if (this.getView().getControl("jrx_billlistap") != null) {
            BillList billlist = this.getView().getControl("jrx_billlistap");
            billlist.setClientQueryFilterParameter(fp);
            billlist.refreshData();
            billlist.refresh();
            billlist.clearSelection();
        }
    }
}
