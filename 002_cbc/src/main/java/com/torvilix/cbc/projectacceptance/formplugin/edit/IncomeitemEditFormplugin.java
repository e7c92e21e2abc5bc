/*
 * Drives an edit form for an income item bill. It reacts to F7 picks, field changes, clicks and
 * operations by filling derived header fields and opening pickers. Picking a contract fills the
 * client name, the principals, the names of acceptance phases already used by audited bills on the
 * same contract, and jrx_totalcheckrate. That total is the sum of those bills' jrx_tsrate plus
 * this bill's own rate, and propertyChanged recomputes it when jrx_ifstop or jrx_tsrate changes.
 * The dialogs opened from click, confirmCallBack and beforeDoOperation report back through
 * closedCallBack, which tells them apart by the callback ids "selectauditor", "addatt" and
 * "customer".
 */
package com.torvilix.cbc.projectacceptance.formplugin.edit;

import com.alibaba.fastjson.JSON;
import com.torvilix.cbd.common.util.CBDUtils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.MulComboProp;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.FileNameUtils;

/**
 * Keeps no fields of its own. All state lives in the form model and view, and every dialog it
 * opens returns through a callback id handled in closedCallBack.
 */
public class IncomeitemEditFormplugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        // Clicks on jrx_clientname go to click(), which fills the field from a customer or
        // supplier list.
        this.addClickListeners("jrx_clientname");
        BasedataEdit applier = this.getControl("jrx_applier");
        // Runs after the applier F7 selection and reads the chosen user back from the model, not
        // from the event.
        applier.addAfterF7SelectListener(event -> {
            DynamicObject app = (DynamicObject) this.getModel().getValue("jrx_applier");
            if (app!=null){
                // Loads the full bos_user record because the department rows in "entryentity" are
                // not on the referenced applier object.
                DynamicObject user = BusinessDataServiceHelper.loadSingle(app.getPkValue(), "bos_user");
                DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
                // Takes the department from the first row of the user's entry rows, and clears it
                // when the selected user has none. jrx_phone is cleared only when the applier is
                // emptied.
                this.getModel().setValue("org",entryentity.isEmpty() ? null : entryentity.get(0).get("dpt"));
            }else {
                this.getModel().setValue("jrx_phone",null);
                this.getModel().setValue("org",null);
            }
        });

        BasedataEdit contractno = this.getControl("jrx_contractno");
        // After a contract is picked, fills the client name, the acquired phases, the rate total
        // and the principals. Clearing the contract resets these fields.
        contractno.addAfterF7SelectListener(event -> {
            DynamicObject cno = (DynamicObject) this.getModel().getValue("jrx_contractno");
            if (cno!=null){
                //获取分录客户名称
                DynamicObjectCollection oppositentry = cno.getDynamicObjectCollection("jrx_oppositentry");
                // The client name is copied only when the contract has exactly one counterparty
                // row. With zero or several rows it is cleared, and the user picks it through
                // click().
                if (oppositentry.size() == 1) {
                    DynamicObject o = oppositentry.get(0);
                    if (o.getDynamicObject("jrx_itemclassfield") != null) {
                        this.getModel().setValue("jrx_clientname",o.get("jrx_itemclassfield.name"));
                    }else {
                        this.getModel().setValue("jrx_clientname",null);
                    }
                }else {
                    this.getModel().setValue("jrx_clientname",null);
                }

                //设置合计验收申请单金额
                //合同编号有值查找单据列表下的初审金额，计算相加，求出合计验收申请单金额
                String billno = this.getModel().getValue("billno").toString();
                // Finds the other bills on the same contract whose billstatus is "C". Only
                // jrx_acceptancephase and jrx_tsrate are read from the result.
                QFilter filter = new QFilter("jrx_contractno.id", "=", cno.getPkValue());
                filter.and(new QFilter("billstatus", "=", "C"));
                filter.and(new QFilter("billno", "!=", billno));
                DynamicObject[] data = BusinessDataServiceHelper.load("jrx_incomeitem", "jrx_cssum,jrx_checkstage,jrx_acceptancephase,jrx_tsrate", filter.toArray());
                if (data.length>0 && data!=null){
                    BigDecimal sum = new BigDecimal(0);
                    StringBuilder acquired = new StringBuilder();

                    // jrx_acceptancephase is a multi-select combo, and its item list maps stored
                    // values to display names.
                    MainEntityType dataEntityType = this.getModel().getDataEntityType();
                    MulComboProp comboProp = (MulComboProp) dataEntityType.getProperties().get("jrx_acceptancephase");
                    List<ValueMapItem> comboItems = comboProp.getComboItems();

                    Map<String,Object> map = new HashMap<>();
                    //多选项名称
                    this.getControl("jrx_acceptancephase");
                    for (int i = 0; i < data.length; i++) {
                        String object = (String) data[i].get("jrx_acceptancephase");
                        // Strips leading and trailing commas and spaces from the stored
                        // multi-select string so that split yields bare values. For example
                        // ",1,3," becomes "1,3", which splits to ["1","3"].
                        String exp = "(^[, ]+)|([, ]+$)";
                        String replaceAll = object.replaceAll(exp, "");
                        String[] split = replaceAll.split(",");
                        for (String sp:split){
                            // The map acts as a set, so a phase used by several bills is counted
                            // once.
                            map.put(sp,sp);
                        }
                    }

                    // Looping over the combo items rather than the map gives the names in combo
                    // order, each followed by ";". If the bills hold "1" and "1,3", and items 1
                    // and 3 are named A and C, the result is "A;C;".
                    for (ValueMapItem co:comboItems){
                        if (map.containsKey(co.getValue())){
                            acquired.append(co.getName()+";");
                        }
                    }
                    this.getModel().setValue("jrx_acquiredbill",acquired.toString());

                    // Totals jrx_tsrate over the other audited bills. With 0.3 and 0.2 there and
                    // this bill's rate at 0.1, jrx_totalcheckrate becomes 0.6.
                    for (DynamicObject da:data){
                        sum = sum.add(da.getBigDecimal("jrx_tsrate"));
                    }
                    //获取初审费率
                    BigDecimal tsrate = (BigDecimal) this.getModel().getValue("jrx_tsrate");
                    //获取初审费率，加上表头合计验收申请金额
                    this.getModel().setValue("jrx_totalcheckrate",sum.add(tsrate));
                }else {
                    // With no other audited bills, the total is just this bill's rate, unless
                    // jrx_ifstop is "1". In that case the value 1 set by propertyChanged is kept.
                    Object ifstop = this.getModel().getValue("jrx_ifstop");
                    if (!"1".equals(ifstop)){
                        //获取初审费率，加上表头合计验收申请金额
                        BigDecimal tsrate = (BigDecimal) this.getModel().getValue("jrx_tsrate");
                        this.getModel().setValue("jrx_totalcheckrate",tsrate);
                    }
                }
                //获取责任人
                if (cno.getDynamicObject("jrx_signperson")!=null){
                    // The contract's sign person becomes jrx_principal and its principal becomes
                    // jrx_promanager, both set by primary key. When the contract lacks them, the
                    // earlier values stay in place.
                    this.getModel().setValue("jrx_principal",cno.getDynamicObject("jrx_signperson").getPkValue());
                }
                if (cno.getDynamicObject("jrx_principal")!=null){
                    this.getModel().setValue("jrx_promanager",cno.getDynamicObject("jrx_principal").getPkValue());
                }
            }else {
                //获取初审费率，加上表头合计验收申请金额
                BigDecimal tsrate = (BigDecimal) this.getModel().getValue("jrx_tsrate");
                // With no contract there are no other bills to add, so the total falls back to
                // this bill's own rate.
                this.getModel().setValue("jrx_acquiredbill",null);
                this.getModel().setValue("jrx_totalcheckrate",tsrate);

                this.getModel().setValue("jrx_principal",null);
                this.getModel().setValue("jrx_promanager",null);
            }
        });

        super.registerListener(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        e.getChangeSet();
        // Dispatches on the name of the changed property. Only jrx_ifstop and jrx_tsrate are
        // handled.
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();

        if ("jrx_ifstop".equals(name)){
            Object ifstop = this.getModel().getValue("jrx_ifstop");
            // A jrx_ifstop value of "1" forces the total to 1, whatever the rates are.
            if ("1".equals(ifstop)){
                this.getModel().setValue("jrx_totalcheckrate",1);
            }

            DynamicObject contractno = (DynamicObject) this.getModel().getValue("jrx_contractno");
            // A value of "2" with a contract set recomputes the same total as the contract F7
            // listener, but leaves jrx_acquiredbill as it is. Any other value with a contract set
            // leaves the total untouched.
            if("2".equals(ifstop) && contractno != null){
                //合同编号有值查找单据列表下的初审金额，计算相加，求出合计验收申请单金额
                String billno = this.getModel().getValue("billno").toString();
                QFilter filter = new QFilter("jrx_contractno.id", "=", contractno.getPkValue());
                filter.and(new QFilter("billstatus", "=", "C"));
                filter.and(new QFilter("billno", "!=", billno));
                DynamicObject[] data = BusinessDataServiceHelper.load("jrx_incomeitem", "jrx_cssum,jrx_checkstage,jrx_acceptancephase,jrx_tsrate", filter.toArray());
                BigDecimal tsrate = (BigDecimal) this.getModel().getValue("jrx_tsrate");
                if (data.length>0 && data!=null){
                    BigDecimal sum = new BigDecimal(0);
                    for (DynamicObject da:data){
                        sum = sum.add(da.getBigDecimal("jrx_tsrate"));
                    }
                    //获取初审费率，加上表头合计验收申请金额
                    this.getModel().setValue("jrx_totalcheckrate",sum.add(tsrate));
                }else {
                    //获取初审费率，加上表头合计验收申请金额
                    this.getModel().setValue("jrx_totalcheckrate",tsrate);
                }
            }else if(contractno == null && !"1".equals(ifstop)){
                //获取初审费率，加上表头合计验收申请金额
                BigDecimal tsrate = (BigDecimal) this.getModel().getValue("jrx_tsrate");
                this.getModel().setValue("jrx_totalcheckrate",tsrate);
            }
        }else if("jrx_tsrate".equals(name)){
            //初审费率
            DynamicObject contractno = (DynamicObject) this.getModel().getValue("jrx_contractno");
            if (contractno != null){
                //合同编号有值查找单据列表下的初审金额，计算相加，求出合计验收申请单金额
                String billno = this.getModel().getValue("billno").toString();
                QFilter filter = new QFilter("jrx_contractno.id", "=", contractno.getPkValue());
                filter.and(new QFilter("billstatus", "=", "C"));
                filter.and(new QFilter("billno", "!=", billno));
                DynamicObject[] data = BusinessDataServiceHelper.load("jrx_incomeitem", "jrx_cssum,jrx_checkstage,jrx_acceptancephase,jrx_tsrate", filter.toArray());
                BigDecimal tsrate = (BigDecimal) this.getModel().getValue("jrx_tsrate");
                if (data.length>0 && data!=null){
                    BigDecimal sum = new BigDecimal(0);
                    for (DynamicObject da:data){
                        sum = sum.add(da.getBigDecimal("jrx_tsrate"));
                    }
                    //获取初审费率，加上表头合计验收申请金额
                    this.getModel().setValue("jrx_totalcheckrate",sum.add(tsrate));
                }else {
                    //获取初审费率，加上表头合计验收申请金额
                    this.getModel().setValue("jrx_totalcheckrate",tsrate);
                }
            }else{
                //获取初审费率，加上表头合计验收申请金额
                BigDecimal tsrate = (BigDecimal) this.getModel().getValue("jrx_tsrate");
                this.getModel().setValue("jrx_totalcheckrate",tsrate);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // Applies the applier-to-department logic of the F7 listener to whichever applier the new
        // bill starts with.
        DynamicObject app = (DynamicObject) this.getModel().getValue("jrx_applier");
        if (app!=null){
            DynamicObject user = BusinessDataServiceHelper.loadSingle(app.getPkValue(), "bos_user");
            DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
            this.getModel().setValue("org",entryentity.isEmpty() ? null : entryentity.get(0).get("dpt"));
        }else {
            this.getModel().setValue("jrx_phone",null);
            this.getModel().setValue("org",null);
        }

        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The "stamp" custom parameter comes from whoever opened the form. Together with sign
        // style "3", it sets jrx_control and enables the attachmentpanel control. Otherwise
        // jrx_control is set to false and the panel's enabled state is left as it is.
        Object stamp = parameter.getCustomParam("stamp");
        Object signstyle = this.getModel().getValue("jrx_signstyle");
        if ("stamp".equals(stamp) && "3".equals(signstyle)) {
            this.getModel().setValue("jrx_control", true);
            getView().setEnable(true, "attachmentpanel");
        } else {
            this.getModel().setValue("jrx_control",false);
        }

        Object billno = this.getModel().getValue("billno");
        if (billno!=null){
            // One specific bill number also gets the unlocked state, overriding the false value
            // set just above.
            if ("XMYSB-202206-039".equals(billno)){
                getView().setEnable(true, "attachmentpanel");
                this.getModel().setValue("jrx_control", true);
            }
        }

        String flow = (String) parameter.getCustomParam("flow");
        // Runs only when the form was opened with custom parameter flow = "flow".
        if (!StringUtils.isEmpty(flow) && "flow".equals(flow)){
            //只比较日期部分，忽略时间
            SimpleDateFormat sdfdate = CBDUtils.sdfDate;
            Date applydate = (Date) this.getModel().getValue("jrx_applydate");
            Date checkdate = (Date) this.getModel().getValue("jrx_checkdate");
            if (applydate!= null && checkdate!= null){
                String app = sdfdate.format(applydate);
                String che = sdfdate.format(checkdate);
                try {
                    applydate = sdfdate.parse(app);
                    checkdate = sdfdate.parse(che);
                } catch (ParseException ex) {
                    ex.printStackTrace();
                }
                // Date.compareTo returns 1 only when checkdate falls on a later day than
                // applydate, and only that case shows the message.
                int rest = checkdate.compareTo(applydate);
                if (rest==1){
                    this.getView().showMessage("\u6960\u5c7e\u6579\u93c3\u30e6\u6e61\u6fb6\u0442\u7c2c\u9422\u5ba0\ue1ec\u93c3\u30e6\u6e61\u951b\ufffd");
                }
            }
        }
    }

    @Override
    public void click(EventObject e) {
        super.click(e);

        Control source = (Control) e.getSource();
        String key = source.getKey();
        if ("jrx_clientname".equals(key)){
            DynamicObject cno = (DynamicObject) this.getModel().getValue("jrx_contractno");
            // A contract is required before picking a client. Without one, a tip is shown and
            // nothing opens.
            if (cno==null){
                this.getView().showTipNotification("\u7487\u5cf0\u539b\u95ab\u5909\u8151\u935a\u581d\u6093\u7f02\u6827\u5f7f");
                return;
            }
            // Defaults to the customer list. It switches to the supplier list only when the
            // contract's category name equals one literal.
            String type = "bd_customer";
            //获取客户类型
            DynamicObject csort = cno.getDynamicObject("jrx_csort");
            if (csort != null) {
                //特定客户类型打开供应商列表，其他打开客户列表
                String csname = csort.getString("name");
                if ("\u93c0\ue21a\u56ad\u935a\u581d\u6093".equals(csname)) {
                    type = "bd_supplier";
                }
            }
            //获取分录客户名称
            DynamicObjectCollection oppositentry = cno.getDynamicObjectCollection("jrx_oppositentry");
            // The first counterparty row decides the list. If its item is set and it has a
            // jrx_jczltype, that value is used as the list form id; otherwise the default type is
            // used.
            if (oppositentry.size() > 0) {
                DynamicObject o = oppositentry.get(0);
                if (o.getDynamicObject("jrx_itemclassfield") != null) {
                    if(o.get("jrx_jczltype")!=null){
                        openBase(o.getString("jrx_jczltype"),oppositentry);
                    }else{
                        openBase(type,oppositentry);
                    }
                }else {
                    this.getView().showTipNotification("\u935a\u581d\u6093\u6d93\ue15d\u7b09\u701b\u6a3a\u6e6a\u7035\u89c4\u67df\u935a\u5d87\u041e");
                    openBase(type,oppositentry);
                }
            }else {
                this.getView().showTipNotification("\u935a\u581d\u6093\u6d93\ue15d\u7b09\u701b\u6a3a\u6e6a\u7035\u89c4\u67df\u935a\u5d87\u041e");
                // With no counterparty rows, the list opens unfiltered.
                openBase(type,null);
            }
        }
    }

    private void openBase(String type,DynamicObjectCollection oppositentry) {
        // The selection returns through closedCallBack under the id "customer".
        ListShowParameter createShowListForm = ShowFormHelper.createShowListForm(type, false, 0, true);
        createShowListForm.setCloseCallBack(
                new CloseCallBack(this,"customer")
        );

        // Keeps only the ids of rows whose item is set and whose jrx_jczltype equals the list form
        // id. For example, rows of type bd_customer with ids 10 and 11 plus one bd_supplier row
        // limit a bd_customer list to 10 and 11. An empty id list leaves the list unfiltered.
        if (oppositentry != null && oppositentry.size() > 0) {
            List<String> list = new ArrayList<>();
            for (DynamicObject o : oppositentry) {
                if (o.get("jrx_itemclassfield") != null) {
                    if (type.equals(o.get("jrx_jczltype"))) {
                        list.add(o.getString("jrx_itemclassfield.id"));
                    }
                }
            }
            if(list.size()>0){
                createShowListForm.getListFilterParameter().setFilter(new QFilter("id", "in", list.toArray()));
            }
        }
        // Replaces the form id so the chosen base data list opens in the bos_listf7 layout.
        createShowListForm.setFormId("bos_listf7");
        this.getView().showForm(createShowListForm);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        //弹出审批人
        FormOperate fp = (FormOperate)e.getSource();
        String key = fp.getOperateKey();
        // Shows a Yes/No confirm under callback id "sp", which confirmCallBack handles. The
        // operation itself is not cancelled here.
        if ("openauditor".equals(key)){
            this.getView().showConfirm("\u93bf\u5d84\u7d94\u7ead\ue1bf\ue17b", MessageBoxOptions.YesNo, new ConfirmCallBackListener("sp",this));
        }

        // Before save or submit, copies the attachment counts of the two panels into jrx_attsum
        // and jrx_scancount so the saved bill carries them.
        if ("save".equals(key) || "submit".equals(key)){
            AttachmentPanel control = (AttachmentPanel)this.getView().getControl("jrx_attachmentpanel");
            List<Map<String,Object>> attachmentData = control.getAttachmentData();
            int length = attachmentData.size();
            this.getModel().setValue("jrx_attsum",length);
            AttachmentPanel otherPanel = (AttachmentPanel)this.getView().getControl("attachmentpanel");
            List<Map<String,Object>> otherData = otherPanel.getAttachmentData();
            int otherLength = otherData.size();
            this.getModel().setValue("jrx_scancount",otherLength);

            FormShowParameter parameter = this.getView().getFormShowParameter();
            Object stamp = parameter.getCustomParam("stamp");
            // In stamp mode, the attachmentpanel control must hold at least one file, otherwise
            // the operation is cancelled with a message.
            if ("stamp".equals(stamp)){
                AttachmentPanel attachmentpanel = this.getControl("attachmentpanel");
                if (attachmentpanel.getAttachmentData().size()==0) {
                    e.setCancel(true);
                    e.setCancelMessage("\u7487\u8702\u7b02\u6d7c\u72b3\u58c2\u93bb\u5fce\u6b22\u951b\ufffd");
                    return;
                }
            }
        }else if ("attupload".equals(key)){
            // A primary key of 0 means the bill has not been saved yet, so there is no id to
            // attach files to and the upload is cancelled.
            Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
            if (pkValue==0){
                e.setCancel(true);
                this.getView().showErrorNotification("\u7487\u5cf0\u539b\u6dc7\u6fc6\u74e8\u9357\u66df\u5d41\u951b\ufffd");
                return;
            }
            // Opens jrx_attcontract as a modal dialog. The map it returns is handled under the id
            // "addatt".
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setFormId("jrx_attcontract");
            showParameter.setCloseCallBack(
                    new CloseCallBack(this,"addatt")
            );
            this.getView().showForm(showParameter);
        }
        super.beforeDoOperation(e);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if(StringUtils.equals("sp", e.getCallBackId())){
            // On Yes, opens a multi-select user list whose result comes back under the id
            // "selectauditor".
            if(e.getResult() == MessageBoxResult.Yes) {
                ListShowParameter showParameter = ShowFormHelper.createShowListForm("bos_user",true);
                showParameter.setCloseCallBack(
                        new CloseCallBack(this,"selectauditor")
                );
                this.getView().showForm(showParameter);
            }
        }
        super.confirmCallBack(e);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if (StringUtils.equals("selectauditor", e.getActionId())){
            ListSelectedRowCollection select = (ListSelectedRowCollection) e.getReturnData();
            if (select!=null) {
                List<Long> pks = new ArrayList<>();
                // Collects the selected users' primary keys, which are expected to be Long values.
                for (int i = 0; i < select.size(); i++) {
                    pks.add((Long) select.get(i).getPrimaryKeyValue());
                }
                DynamicObject pk = this.getModel().getDataEntity();
                OperateOption create = OperateOption.create();
                // The user ids travel to the "approversave" operation as a JSON array in the
                // option variable "SpPks". For example, users 101 and 102 become "[101,102]".
                create.setVariableValue("SpPks", JSON.toJSONString(pks));
                OperationResult executeOperate = OperationServiceHelper.executeOperate("approversave", "jrx_incomeitem", new DynamicObject[]{pk}, create);
                // The result's message is set to a fixed text before it is shown, and the form is
                // then refreshed so it reflects what the operation saved.
                executeOperate.setMessage("\u93bf\u5d84\u7d94\u93b4\u612c\u59db!");
                this.getView().showOperationResult(executeOperate);
                this.getView().invokeOperation("refresh");
            }

        }else if (StringUtils.equals("addatt", e.getActionId())) {
            // The dialog returns "choice", which picks the target panel, and "att", a list of
            // attachment maps each with "url" and "name".
            Map<String,Object> returnData = (Map<String,Object>) e.getReturnData();
            if (returnData!=null){
                Object choice = returnData.get("choice");
                List<Map<String,Object>> att = (List<Map<String,Object>>) returnData.get("att");
                for (Map<String, Object> map : att) {
                    String url = (String) map.get("url");
                    String name = (String) map.get("name");
                    // Entries still stored in the temporary file cache are first copied to the
                    // attachment file service, and their url is replaced with the stored path.
                    if (url.contains("configKey=redis.serversForCache&id=tempfile")) {
                        url = uploadTempfile(url,name);
                        map.put("url",url);
                    }
                    // Each entry is stamped with the current user as creator and the current time
                    // in milliseconds as modifytime.
                    map.put("creator",UserServiceHelper.getCurrentUserId());
                    map.put("modifytime",new Date().getTime());
                }
                Object pkValue = this.getModel().getDataEntity().getPkValue();
                // Choice "A" uploads to jrx_attachmentpanel and "B" to attachmentpanel. Any other
                // value uploads nothing.
                if ("A".equals(choice)){
                    AttachmentServiceHelper.upload("jrx_incomeitem",pkValue,"jrx_attachmentpanel",att);
                    this.getView().updateView();
                }else if ("B".equals(choice)){
                    AttachmentServiceHelper.upload("jrx_incomeitem",pkValue,"attachmentpanel",att);
                    this.getView().updateView();
                }
            }
        }

        if(StringUtils.equals("customer", e.getActionId())) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
            if (returnData!=null){
                // Only the first selected row is used, and its display name is written into
                // jrx_clientname as text.
                this.getModel().setValue("jrx_clientname",returnData.get(0).getName());
            }
        }

        super.closedCallBack(e);
    }

    /**
     * 将临时文件上传附件服务器
     * @param url 临时文件地址
     * @param name 文件名
     * @return 附件服务器上的文件地址
     */
    private String uploadTempfile(String url,String name) {
        // Reads the file from the temporary file cache by its url. The stream is closed in finally
        // whether or not the upload succeeds.
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        InputStream in = cache.getInputStream(url);
        try {
            FileService service = FileServiceFactory.getAttachmentFileService();
            FileServiceFactory.getAttachmentFileService();
            RequestContext requestContext = RequestContext.get();
            // A random UUID without hyphens (32 hex characters) keeps the stored path unique, even
            // when two files have the same name.
            String uuid = UUID.randomUUID().toString().replace("-", "");
            // The stored path is built from the current tenant id, account id, the UUID and the
            // original file name.
            String pathParam = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(), requestContext.getAccountId(), uuid, name);
            FileItem fileItem = new FileItem(name,pathParam,in);
            // Returns the path reported by the attachment file service, which the caller writes
            // back into the attachment's url.
            return service.upload(fileItem);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
