/*
 * Filters the signature-and-seal list by parameters its opener passes in, and adds behaviour
 * around four list operations. After "updata" succeeds, the selected row's bill number goes into
 * the shared distributed cache "customRegion", and then "copy" runs. "below" loads the focused
 * jrx_signandseal record and opens a modal list of jrx_message records that share its
 * jrx_regimenumber. Before "push", the operation is cancelled when any selected row's status is
 * other than "C".
 */
package com.torvilix.cbc.regulations.formplugin.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 印签申请列表列表界面插件
 */
public class SignandsealListplugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        // The filters are added to the event's own list, so they join any filters already there
        // rather than replacing them.
        List<QFilter> filterArrayList = e.getQFilters();
        // 获取传递的参数
        String regimeetype = (String) this.getView().getFormShowParameter().getCustomParam("regimeetype");
        // A null or empty parameter adds no filter, so a list opened without these parameters
        // shows every row.
        if (!StringUtils.isEmpty(regimeetype)) {
            filterArrayList.add(new QFilter("jrx_regimetype", "=", regimeetype));
        }
        String businesscode = (String) this.getView().getFormShowParameter().getCustomParam("businesscode");
        if (!StringUtils.isEmpty(businesscode)) {
            // This matches the number of the referenced jrx_businesscode object, not its id.
            filterArrayList.add(new QFilter("jrx_businesscode.number", "=", businesscode));
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        OperationResult operationResult = e.getOperationResult();
        FormOperate source = (FormOperate) e.getSource();
        // Only the "below" branch uses the focused row; "updata" reads the list control's current
        // selection instead.
        ListSelectedRow listFocusRow = source.getListFocusRow();
        // The copy runs only after "updata" succeeds. The selected row's bill number goes into the
        // shared "customRegion" cache, under "billno" plus this list's page id, before "copy" is
        // invoked, so it is already stored when the copy starts.
        if (key.equals("updata")) {
            if (operationResult.isSuccess()) {
                // 取列表当前选中行的单据编号放入缓存，再执行复制
                BillList control = (BillList) this.getControl("billlistap");
                // The bill number comes from the billlistap control's current selected row, not
                // from the operation's focus row.
                Object primaryKeyValue = control.getCurrentSelectedRowInfo().getBillNo();
                DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
                // The key holds this list's page id, the parent page id of the copy opened from it.
                cache.put("billno" + this.getView().getPageId(), primaryKeyValue.toString());
                String string = (String) cache.get("billno" + this.getView().getPageId());
                this.getView().invokeOperation("copy");
            }
        } else if ("below".equals(key)) {
            // The focused row's primary key is used to load the full jrx_signandseal record, so
            // that its jrx_regimenumber can be read.
            Object keyValue = listFocusRow.getPrimaryKeyValue();
            DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(keyValue, "jrx_signandseal");
            String regimenumber = (String) loadSingle.get("jrx_regimenumber");
            String projecttype = "jrx_message";
            String no = "jrx_regimenumber";
            String caption = "\u7459\u52ed\u73f7\u9352\u8dfa\u5bb3\u6dc7\u2103\u4f05";
            openpage(regimenumber, projecttype, no, caption);

        }

    }


    /**
     * Opens a modal bos_list for the entity named by projecttype. It first queries that entity for
     * rows whose field no matches number, then restricts the shown list to the values found. For
     * example, number "R-01" with two matching jrx_message rows gives the filter jrx_regimenumber
     * in ["R-01", "R-01"].
     */
    public void openpage(String number, String projecttype, String no, String caption) {
        BillList li = (BillList) this.getControl("billlistap");
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_list");
        list.getOpenStyle().setShowType(ShowType.Modal);
        // 获取选中行的id
        li.getSelectedRows().getPrimaryKeyValues();
        // "in" is given a single string, so it acts as an equality test on that one value.
        QFilter file = new QFilter(no, "in", number);
        // 查询编号匹配的记录
        DynamicObjectCollection query = QueryServiceHelper.query(projecttype, no, file.toArray());
        List<String> asList = new ArrayList<>();
        for (DynamicObject dynamicObject : query) {
            asList.add(dynamicObject.getString(no));
        }
        // The filter goes on the list filter parameter, so the opened list only ever shows rows
        // whose field value was returned by the query above.
        list.getListFilterParameter().setFilter(new QFilter(no, "in", asList));
        // The bill form id decides which entity the generic bos_list form shows.
        list.setBillFormId(projecttype);
        list.getCaption();
        list.setCaption(caption);
        this.getView().showForm(list);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate source = (FormOperate) e.getSource();
        String key = source.getOperateKey();
        // A push is allowed only when every selected row has status "C".
        if (key.equals("push")) {
            ListSelectedRowCollection data = source.getListSelectedData();
            // Tracing the loop: statuses C, B, C start status at C, set it to B at the second row
            // and leave it there, so the push is cancelled. Any one non-C row is enough.
            String status = data.get(0).getBillStatus();
            for (ListSelectedRow row : data) {
                if (!"C".equals(row.getBillStatus())) {
                    status = row.getBillStatus();
                }
            }
            if (!status.equals("C")) {
                // Cancelling here stops the push before it runs.
                e.setCancel(true);
                this.getView().showErrorNotification("\u7039\u2103\u7273\u935a\u5ea2\u58a0\u9473\u754c\u6553\u93b4\u612f\ue749\u7ed4\u72b2\u57d7\u6434\ufe3f\u4fca\u93ad\ue224\u7d12");
            }
        }
    }
}
