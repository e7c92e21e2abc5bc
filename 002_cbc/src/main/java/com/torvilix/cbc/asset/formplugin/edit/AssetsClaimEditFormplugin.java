/*
 * Fills an asset claim form from fixed asset cards, either picked from a list or looked up by
 * number. The button opens a list of cards administered by the current user with enable status
 * "4". When the list closes with a selection, closedCallBack copies that card's fields and its
 * latest user into the header. Changing the header or detail asset number fires propertyChanged,
 * which loads the matching card through bringoutassetscards or bringoutassetscardsent and then
 * fills or clears the related fields. afterBindData rebuilds the display fields from the stored
 * card reference or card number. afterCreateNewData and applicant changes set the date and the
 * applicant's department.
 */
package com.torvilix.cbc.asset.formplugin.edit;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

public class AssetsClaimEditFormplugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering this field is what routes its clicks to click, which opens the card picker
        // instead of editing the field directly.
        this.addClickListeners("jrx_guzhikph");
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if (control.getKey().equals("jrx_guzhikph")) {
            // 使用 ShowFormHelper 的 createShowListForm 方法来创建ListShowParameter
            ListShowParameter createShowListForm = ShowFormHelper.createShowListForm("jrx_assetscards", false, 0, true);
            StyleCss styleCss = new StyleCss();
            styleCss.setWidth("1000"); // 设置窗口宽度
            styleCss.setHeight("700"); // 设置窗口高度
            createShowListForm.getOpenStyle().setInlineStyleCss(styleCss);
            createShowListForm.setCaption("固定资产卡片");
            // closedCallBack matches on this action id, so the two "clientname" strings must stay
            // identical or the selection is silently dropped.
            createShowListForm.setCloseCallBack(new CloseCallBack(this, "clientname"));
            // 获取当前用户的用户名
            long userId = UserServiceHelper.getCurrentUserId();  // 获取当前登录用户的ID
            DynamicObject userInfoByID = UserServiceHelper.getUserInfoByID(userId, "");  // 根据用户ID获取用户信息
            // Cards are matched on the administrator's display name rather than on a user id, so
            // the filter depends on the name stored in the user record.
            String PersonName = userInfoByID.getString("name");
            // 在固定资产卡片单据中过滤管理员名name 等于 PersonName 并且状态为 4 的卡片
            QFilter qFilter = new QFilter("jrx_administrator.name", "=", PersonName);
            // Only cards whose enable field equals the string "4" are listed; the comparison is
            // against that exact value.
            qFilter.and("jrx_enable", "=", "4");
            // 设置过滤条件
            createShowListForm.getListFilterParameter().setFilter(qFilter);

            // 显示固定资产卡片列表
            getView().showForm(createShowListForm);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if (actionId.equals("clientname")) {
            // A null return leaves the form unchanged; otherwise only the first selected row is
            // used, even if more come back.
            ListSelectedRowCollection selectPK = (ListSelectedRowCollection)evt.getReturnData();
            if (selectPK != null) {
                // 加载选中行对应的固定资产卡片
                DynamicObject returnData = BusinessDataServiceHelper.loadSingle(
                        selectPK.get(0).getPrimaryKeyValue(),"jrx_assetscards"
                );
                // 提取单据编号
                Object number = returnData.get("number");
                // 提取字段
                Object aseetnumber = returnData.get("jrx_aseetnumber");
                Object name = returnData.get("name");
                Object model = returnData.get("jrx_model");
                Object purchasedate = returnData.get("jrx_purchasedate");
                Object dispose = returnData.get("jrx_dispose");
                // 获取使用记录明细
                DynamicObjectCollection entrys = returnData.getDynamicObjectCollection("jrx_userecord");
                // 判断集合中是否包含值
                if (entrys.size()>0){
                    // 如果存在记录，根据 "jrx_usechangedate" 获取最新的记录
                    int Max = 0;
                    for (int i = 0; i < entrys.size(); i++){
                        // Keeps the index of the row with the latest change date. For example,
                        // with dates d0 < d2 < d1 the index moves 0 → 1 and stays at 1. The strict
                        // > means a tie keeps the earlier row.
                        if (entrys.get(i).getDate("jrx_usechangedate").compareTo(entrys.get(Max).getDate("jrx_usechangedate")) > 0) {
                            Max = i;
                        }
                    }
                    // With no usage rows, jrx_oldusers is not touched and keeps its previous
                    // value.
                    this.getModel().setValue("jrx_oldusers",entrys.get(Max).get("jrx_usename"));
                }
                // 资产编号
                this.getModel().setValue("jrx_assetnumbers",aseetnumber);
                // 资产名称
                this.getModel().setValue("jrx_assetsnames",name);
                // 型号规格
                this.getModel().setValue("jrx_models",model);
                // 购置日期
                this.getModel().setValue("jrx_purchasedate",purchasedate);
                // 配置
                this.getModel().setValue("jrx_toconfigure",dispose);
                // 固定资产卡片在单据中的类型是基础资料 , 所以需要赋值资产卡片的唯一标识值 主键辅助属性为text
                this.getModel().setValue("jrx_assetsnumber", returnData.getPkValue());
                // 设置固定资产卡片编号
                this.getModel().setValue("jrx_guzhikph",number);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Each branch below reacts to a different field, and only the first two may both match the
        // same event.
        IDataModel model = this.getModel();
        // 获取当前发生改变的字段
        String key = e.getProperty().getName();
        // 检测 是否为申请人
        if ("jrx_applicant".equals(key)) {
            // 获取申请人
            DynamicObject userid = (DynamicObject) model.getValue("jrx_applicant");
            // 检测 用户是否为空
            if (userid != null ){
                // The department comes from the first row of the applicant's entries, and is
                // cleared when that user has no row there.
                DynamicObject user = BusinessDataServiceHelper.loadSingle(userid.getPkValue(),"bos_user");
                DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
                // The department is taken from the applicant's first entry row, so an applicant
                // without entry rows yields an empty department rather than an error.
                model.setValue("jrx_application",entryentity.isEmpty() ? null : entryentity.get(0).get("dpt"));
            }else {
                // Clearing the applicant also clears the department, so the two never disagree.
                model.setValue("jrx_application",null);
            }

        }

        // Typing a header asset number triggers a full card lookup. The filter property is
        // "jrx_aseetnumber", so on a miss bringoutassetscards clears the card number but keeps the
        // typed asset number.
        if (key.equals("jrx_assetnumbers")){
            // 隐藏字段赋值
            // 资产编号赋值时 , 获取当前选中资产编号的值
            String assetnumbers = (String)this.getModel().getValue("jrx_assetnumbers");
            // 设置过滤资产编号
            QFilter qFilter = new QFilter("jrx_aseetnumber", "=", assetnumbers);
            bringoutassetscards(qFilter);
        }else if ("jrx_guzhikph".equals(key)){
            // 固定资产卡片编号赋值时 , 获取当前固定资产卡片编号的值
            String guzhikph = (String)this.getModel().getValue("jrx_guzhikph");
            // 设置过滤卡片编号
            QFilter qFilter = new QFilter("number", "=", guzhikph);
        }else if ("jrx_asset".equals(key)){  // 明细的资产编号 ( 异动明细 )
            // The detail values are written to the entry row currently being edited, and that same
            // index is passed on to bringoutassetscardsent.
            int row = this.getModel().getEntryCurrentRowIndex("jrx_receivedetail");  // 获取明细当前行
            // 隐藏字段赋值
            // 明细资产编号赋值时 , 获取当前行资产编号的值
            String jrx_asset = (String)this.getModel().getValue("jrx_asset", row);
            // 设置过滤资产编号
            QFilter qFilter = new QFilter("jrx_aseetnumber", "=", jrx_asset);
            // Fills or clears the detail row's user, name, model, date and configuration from the
            // card matching that row's asset number.
            bringoutassetscardsent(qFilter, row);
        }
    }

    /**
     * 当参数为 QFilter qFilter 时 , 单据是 异动明细 明细界面 适用
     * @param filter 资产卡片过滤条件
     * @param row 明细行号
     */
    private void bringoutassetscardsent(QFilter filter, int row) {
        // 查询条件: 通过过滤条件查询你想要的数据值
        DynamicObject assetcards = BusinessDataServiceHelper.loadSingle(
                "jrx_assetscards",
                "number,name,jrx_aseetnumber,jrx_model,jrx_userecord,jrx_userecord.jrx_usechangedate,jrx_userecord.jrx_usename,jrx_purchasedate,jrx_dispose,jrx_currentuser",
                new QFilter[]{filter}

        );
        // 当前值
        Object afterexe = filter.getValue();
        // afterexe is the filter's compare value, meaning the asset number being searched. An
        // empty number goes to the clearing branch like a miss, but without the tip, so blanking
        // the field just empties the row.
        if (assetcards != null && !ObjectUtils.isEmpty(afterexe)){
            // 查询到数据对象就可以进行writeData逻辑了

            // 固定资产卡片编号
            Object number = assetcards.get("number");
            // 资产编号
            Object aseetnumber = assetcards.get("jrx_aseetnumber");
            // 资产名称
            Object name = assetcards.get("name");
            // 型号规格
            Object models = assetcards.get("jrx_model");
            // 购置日期
            Object purchasedate = assetcards.get("jrx_purchasedate");
            // 配置
            Object toconfigure = assetcards.get("jrx_dispose");
            // 获取使用记录明细
            DynamicObjectCollection entries = assetcards.getDynamicObjectCollection("jrx_userecord");

            // 判断集合中是否包含值
            if (entries.size()>0){
                // 如果存在记录，根据 "jrx_usechangedate" 获取最新的记录
                int Max = 0;
                for (int i = 0; i < entries.size(); i++){
                    if (entries.get(i).getDate("jrx_usechangedate").compareTo(entries.get(Max).getDate("jrx_usechangedate")) > 0) {
                        Max = i;
                    }
                }
            }
            // 使用人
            this.getModel().setValue("jrx_oldusersent",assetcards.get("jrx_currentuser"),row);
            // 资产编号
            this.getModel().setValue("jrx_asset",aseetnumber,row);
            // 资产名称
            this.getModel().setValue("jrx_assetname",name,row);
            // 型号规格
            this.getModel().setValue("jrx_modelent",models,row);
            // 购置日期
            this.getModel().setValue("jrx_purchasedateent",purchasedate,row);
            // 配置
            this.getModel().setValue("jrx_toconfigureent",toconfigure);
        }else {
            // 当这个数据对象为空时 , 下面的字段值设置为空
            // 使用人
            this.getModel().setValue("jrx_oldusersent",null,row);
            // 资产名称
            this.getModel().setValue("jrx_assetname",null,row);
            // 型号规格
            this.getModel().setValue("jrx_modelent",null,row);
            // 购置日期
            this.getModel().setValue("jrx_purchasedateent",null,row);
            // 配置
            this.getModel().setValue("jrx_toconfigureent",null);
            // The tip appears only when a non-empty number matched no card, not when the user
            // cleared the field.
            if (!ObjectUtils.isEmpty(afterexe)){
                this.getView().showTipNotification("该固定资产卡片不存在!");
            }
        }

    }

    /**
     * 适用 : 卡片变更单
     * 当参数为 QFilter qFilter 时 , 单据是 卡片变更单 界面 适用
     *
     * @param filter 资产卡片过滤条件
     */
    private void bringoutassetscards(QFilter filter) {
        // 查询条件: 通过过滤条件查询你想要的数据值
        DynamicObject assetcards = BusinessDataServiceHelper.loadSingle(
                "jrx_assetscards",
                "number,name,jrx_aseetnumber,jrx_model,jrx_userecord,jrx_userecord.jrx_usechangedate,jrx_userecord.jrx_usename,jrx_purchasedate,jrx_dispose",
                new QFilter[]{filter}

        );
        // 当前值
        Object afterexe = filter.getValue();
        // Same guard as in the detail lookup: a card must be found and the searched value must be
        // non-empty before anything is copied into the header.
        if (assetcards != null && !ObjectUtils.isEmpty(afterexe)){
            // 查询到数据对象就可以进行writeData逻辑了

            // 固定资产卡片编号
            Object number = assetcards.get("number");
            // 资产编号
            Object aseetnumber = assetcards.get("jrx_aseetnumber");
            // 资产名称
            Object name = assetcards.get("name");
            // 型号规格
            Object models = assetcards.get("jrx_model");
            // 购置日期
            Object purchasedate = assetcards.get("jrx_purchasedate");
            // 配置
            Object toconfigure = assetcards.get("jrx_dispose");
            // 获取使用记录明细
            DynamicObjectCollection entries = assetcards.getDynamicObjectCollection("jrx_userecord");

            // 判断集合中是否包含值
            if (entries.size()>0){
                // 如果存在记录，根据 "jrx_usechangedate" 获取最新的记录
                int Max = 0;
                // Picks the usage row with the latest change date; the strict > keeps the first
                // row among equal dates.
                for (int i = 0; i < entries.size(); i++){
                    if (entries.get(i).getDate("jrx_usechangedate").compareTo(entries.get(Max).getDate("jrx_usechangedate")) > 0) {
                        Max = i;
                    }
                }
                // The header's previous user comes from that latest usage row; with no rows the
                // field is left as it was.
                this.getModel().setValue("jrx_oldusers",entries.get(Max).get("jrx_usename"));
            }
            // 设置固定资产卡片编号
            this.getModel().setValue("jrx_guzhikph",number);
            // 资产编号
            this.getModel().setValue("jrx_assetnumbers",aseetnumber);
            // 资产名称
            this.getModel().setValue("jrx_assetsnames",name);
            // 型号规格
            this.getModel().setValue("jrx_models",models);
            // 购置日期
            this.getModel().setValue("jrx_purchasedate",purchasedate);
            // 配置
            this.getModel().setValue("jrx_toconfigure",toconfigure);
            // 固定资产卡片在单据中的类型是基础资料 , 所以需要赋值资产卡片的唯一标识值 主键辅助属性为text
            this.getModel().setValue("jrx_assetsnumber", assetcards.getPkValue());
        }else {
            // 当这个数据对象为空时 , 下面的字段值设置为空
            // 使用人
            this.getModel().setValue("jrx_oldusers",null);
            // 当 filter 条件的字段名为 jrx_aseetnumber 资产编号时 , 卡片编号字段才被清空; 为 number 时清空资产编号
            String property = filter.getProperty();
            // On a miss only the field that was not the search key is cleared. A lookup by asset
            // number clears the card number, a lookup by card number clears the asset number, and
            // the user's typed key stays for correction.
            if ("jrx_aseetnumber".equals(property)){
                this.getModel().setValue("jrx_guzhikph",null);
            }else if ("number".equals(property)){
                this.getModel().setValue("jrx_assetnumbers",null);
            }
            // 资产名称
            this.getModel().setValue("jrx_assetsnames",null);
            // 型号规格
            this.getModel().setValue("jrx_models",null);
            // 购置日期
            this.getModel().setValue("jrx_purchasedate",null);
            // 配置
            this.getModel().setValue("jrx_toconfigure",null);
            // 主键id 辅助属性
            this.getModel().setValue("jrx_assetsnumber",null);
            // The missing-card tip is shown only for a non-empty searched value, so clearing the
            // key field empties the header quietly.
            if (!ObjectUtils.isEmpty(afterexe)){
                this.getView().showTipNotification("该固定资产卡片不存在!");
            }
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 获取 固定资产卡片 基础资料
        DynamicObject assetsnumberDynamic = (DynamicObject) this.getModel().getValue("jrx_assetsnumber");
        // 检测存在固定资产卡片值 , ( 固定资产卡片编号 == 空 )
        String newcarNumber = (String)this.getModel().getValue("jrx_guzhikph");
        // This refill runs only when a card reference is stored but the card number text is empty.
        // An example is a record saved with just the base data link, where the display fields are
        // rebuilt from that link.
        if (assetsnumberDynamic!= null && newcarNumber.equals("")){
            // 数据展示值 , 展示什么就查什么值
            Object number = assetsnumberDynamic.get("number");

            // 提取字段
            Object aseetnumber = assetsnumberDynamic.get("jrx_aseetnumber");
            // Number, name and model are read straight from the referenced card object. The other
            // values need the full card, which is loaded just below.
            Object name = assetsnumberDynamic.get("name");
            Object model = assetsnumberDynamic.get("jrx_model");

            // 基础资料中未携带的字段需重新加载资产卡片获取
            DynamicObject data = BusinessDataServiceHelper.loadSingle(
                    assetsnumberDynamic.getPkValue(),"jrx_assetscards"
            );

            // 隐藏字段赋值
            Object purchasedate = data.get("jrx_purchasedate");
            // These come from the freshly loaded card because the reference object does not carry
            // them.
            Object dispose = data.get("jrx_dispose");
            // 获取使用记录明细
            DynamicObjectCollection entrys = data.getDynamicObjectCollection("jrx_userecord");
            // 判断集合中是否包含值
            if (entrys.size()>0){
                // 如果存在记录，根据 "jrx_usechangedate" 获取最新的记录
                int Max = 0;
                for (int i = 0; i < entrys.size(); i++){
                    if (entrys.get(i).getDate("jrx_usechangedate").compareTo(entrys.get(Max).getDate("jrx_usechangedate")) > 0) {
                        Max = i;
                    }
                }
                // Sets the previous user from the latest usage row; with no usage rows this field
                // is not written.
                this.getModel().setValue("jrx_oldusers",entrys.get(Max).get("jrx_usename"));
            }

            // 隐藏字段赋值
            // 购置日期
            this.getModel().setValue("jrx_purchasedate",purchasedate);
            // 配置
            this.getModel().setValue("jrx_toconfigure",dispose);
            // 资产编号
            this.getModel().setValue("jrx_assetnumbers",aseetnumber);
            // 固定资产卡片名称
            this.getModel().setValue("jrx_assetsnames",name);
            // 型号规格
            this.getModel().setValue("jrx_models",model);
            // 固定资产卡片编号
            this.getModel().setValue("jrx_guzhikph",number);

        }
        /**
        * 显示字段赋值 , 当资产编号为空 , 且固定资产卡片编号不为空时, 显示字段赋值
        */
        // 固定资产卡片编号
        Object cardBill = this.getModel().getValue("jrx_guzhikph");
        // 资产编号
        Object assetnumbers = this.getModel().getValue("jrx_assetnumbers");
        // 在此之前请加上非空判断
        if (cardBill != null && assetnumbers.equals("")){
            // 获取当前固定资产卡片编号的值
            String guzhikph = (String)this.getModel().getValue("jrx_guzhikph");
            // 设置过滤卡片编号
            QFilter qFilter = new QFilter("number", "=", guzhikph);
            // 查询条件: 通过过滤条件查询你想要的数据值
            DynamicObject assetcards = BusinessDataServiceHelper.loadSingle(
                    "jrx_assetscards",
                    "number,name,jrx_aseetnumber,jrx_model,jrx_userecord,jrx_userecord.jrx_usechangedate,jrx_userecord.jrx_usename,jrx_purchasedate,jrx_dispose",
                    new QFilter[]{qFilter}

            );
            // This second pass is reached only when the asset number is still empty, so it is
            // skipped whenever the first block already filled it. If no card has the stored
            // number, nothing changes and no tip is shown.
            if (assetcards != null){
                // 查询到数据对象就可以进行writeData逻辑了

                // 固定资产卡片编号
                Object number = assetcards.get("number");
                // 资产编号
                Object aseetnumber = assetcards.get("jrx_aseetnumber");
                // 资产名称
                Object name = assetcards.get("name");
                // 型号规格
                Object models = assetcards.get("jrx_model");
                // 购置日期
                Object purchasedate = assetcards.get("jrx_purchasedate");
                // 配置
                Object toconfigure = assetcards.get("jrx_dispose");
                // 获取使用记录明细
                DynamicObjectCollection entries = assetcards.getDynamicObjectCollection("jrx_userecord");

                // 判断集合中是否包含值
                if (entries.size()>0){
                    // 如果存在记录，根据 "jrx_usechangedate" 获取最新的记录
                    int Max = 0;
                    // Latest-usage selection as in the other lookups: the row with the greatest
                    // change date wins, and the earlier row wins on a tie.
                    for (int i = 0; i < entries.size(); i++){
                        if (entries.get(i).getDate("jrx_usechangedate").compareTo(entries.get(Max).getDate("jrx_usechangedate")) > 0) {
                            Max = i;
                        }
                    }
                    // Only the previous user comes from the usage records; the rest of the display
                    // fields are copied from the card below.
                    this.getModel().setValue("jrx_oldusers",entries.get(Max).get("jrx_usename"));
                }
                // 购置日期
                this.getModel().setValue("jrx_purchasedate",purchasedate);
                // 配置
                this.getModel().setValue("jrx_toconfigure",toconfigure);
                // 资产编号
                this.getModel().setValue("jrx_assetnumbers",aseetnumber);
                // 资产名称
                this.getModel().setValue("jrx_assetsnames",name);
                // 型号规格
                this.getModel().setValue("jrx_models",models);

            }
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The application date is set on every new record, and the department is derived from
        // whatever applicant the new record starts with.
        IDataModel model = this.getModel();
        // 申请日期赋值
        model.setValue("jrx_time", new Date());
        // 初始化申请部门
        DynamicObject userid = (DynamicObject) model.getValue("jrx_applicant");
        // Uses the same first-entry-row rule as the applicant change handler, so a new record and
        // a changed applicant give the same department.
        if (userid != null ){
            DynamicObject user = BusinessDataServiceHelper.loadSingle(userid.getPkValue(),"bos_user");
            DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
            model.setValue("jrx_application",entryentity.isEmpty() ? null : entryentity.get(0).get("dpt"));
        }else {
            // Without an initial applicant the department starts empty until an applicant is
            // chosen.
            model.setValue("jrx_application",null);
        }
    }
}
