/*
 * Runs the form logic for an application bill. A new bill gets the current user's department and
 * phone. Required flags switch with the page's "nodal" parameter, the department number and the
 * revise choice, and three meeting-number labels are rebuilt after every field change. On save or
 * submit the form needs an attachment and builds a regime number from department, business, order,
 * edition and system codes; saves at certain approval nodes also check that node's fields. A copy
 * opened from a list steps the edition up, and after saving it marks its source bill as no longer
 * newest, using the same shared cache entry that beforeClosed removes.
 */
package com.torvilix.cbc.regulations.formplugin.edit;

import com.alibaba.druid.util.StringUtils;
import com.torvilix.cbd.common.util.CBDUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 印信发放申请单
 */
public class SignandsealFormplugin extends AbstractFormPlugin implements BeforeF7SelectListener,UploadListener{
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
                // The "nodal" custom parameter names the approval node the page was opened for.
                // Only "dispatch" makes the release date required; every other value, including
                // none, clears the flag. The flag is set on both the edit control and its
                // DateProp.
                FormShowParameter parameter = this.getView().getFormShowParameter();
                String nodal= (String) parameter.getCustomParam("nodal");
                if (!StringUtils.isEmpty(nodal)&& "dispatch".equals(nodal)){
                    DateEdit releasedate = (DateEdit)this.getView().getControl("jrx_releasedate");
                    releasedate.setMustInput(true);
                    DateProp rel=(DateProp) releasedate.getProperty();
                    rel.setMustInput(true);
                }else {
                    DateEdit releasedate = (DateEdit)this.getView().getControl("jrx_releasedate");
                    releasedate.setMustInput(false);
                    DateProp rel=(DateProp) releasedate.getProperty();
                    rel.setMustInput(false);
                }
        // The department-code requirement depends on the bound department, so it is applied only
        // after binding.
        departmentcode();
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // A bill number that this copy's list page put in the shared "customRegion" cache (under
        // "billno" plus the parent page id) marks this copy as an alteration of that bill. The copy
        // records it and clears the regime number, so a new number is built on save.
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
        // 单据编号
        String no=(String) cache.get("billno"+this.getView().getFormShowParameter().getParentPageId());
        if (no!=null){
            IDataModel model = this.getModel();
            model.setValue("jrx_alteration",no);
            model.setValue("jrx_regimenumber",null);
            // The edition is read as one letter followed by one digit; only the first two
            // characters are used.
            String regimee=(String)model.getValue("jrx_regimeedition");
            String front=regimee.substring(0,1);
            String queen=regimee.substring(1,2);
            int que = Integer.parseInt(queen);
            // Digits 0 to 3 step up by one within the same letter: "A2" becomes "A3".
            if (que<4){
                que++;
                regimee = front+que;
            }else if (que==4){
                String[] english={"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S",
                        "T","U","V","W","X","Y","Z"};
                int pos=0;
                for (String string:english){
                    pos++;
                    if (string.equals(front)){
                        front=english[pos++];
                        que=0;
                        break;
                    }
                }
                regimee=front+que;
            }
            model.setValue("jrx_regimeedition",regimee);
        }
    }

    /**
     * afterDoOperation reads this same cache entry, so an alteration copy must be saved before the
     * form closes for its source bill to be updated.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
        // The entry this copy's list page put for it is removed on close.
        cache.remove("billno"+this.getView().getFormShowParameter().getParentPageId());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 获取当前用户的id
        String userID=RequestContext.get().getUserId();
        //根据用户id获取部门id
        long detpID = UserServiceHelper.getUserMainOrgId(Long.valueOf(userID));
        // 申请人
        this.getModel().setValue("jrx_applicant",userID);
        // 申请部门
        this.getModel().setValue("jrx_applyfororg",detpID);
        // 手机号码
        DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(userID, "bos_user");
        this.getModel().setValue("jrx_applicantphone",loadSingle.get("phone"));
    }

    /**
     * 修改申请人自动修改申请部门
     * @param e 事件对象
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        if(name.equals("jrx_applicant")){
            DynamicObject value =(DynamicObject) this.getModel().getValue("jrx_applicant");
            // 只有申请人不等于空才执行一下代码
           if (value!=null){
               // Department and phone are overwritten from the newly chosen user, replacing any
               // manual edits. Clearing the applicant leaves both as they were.
               String pkValue = value.getPkValue().toString();
               //根据用户id获取部门id
               long detpID = UserServiceHelper.getUserMainOrgId(Long.valueOf(pkValue));
               // 申请部门
               this.getModel().setValue("jrx_applyfororg",detpID);
               // 手机号码
               DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(value.getPkValue(), "bos_user");
               this.getModel().setValue("jrx_applicantphone",loadSingle.get("phone"));
           }
        }
        else if (name.equals("jrx_businesscode")){
            // The name is copied only when a code is chosen; clearing the code keeps the old name.
            // The system code below follows the same rule.
            DynamicObject busin =(DynamicObject) this.getModel().getValue("jrx_businesscode");
            if(busin!=null){this.getModel().setValue("jrx_businessname",busin.get("name"));}
        }
        else if (name.equals("jrx_systemcode")){
            DynamicObject busin =(DynamicObject) this.getModel().getValue("jrx_systemcode");
            if(busin!=null){this.getModel().setValue("jrx_systemname",busin.get("name"));}
        }
        // Revise value "B" makes the message number required on both the control and its property.
        // Any other value, including empty, drops the requirement.
        if ("jrx_revise".equals(name)){
            Object revise = this.getModel().getValue("jrx_revise");
            if ("B".equals(revise)){
                BasedataEdit messagenumber =(BasedataEdit) this.getView().getControl("jrx_messagenumber");
                messagenumber.setMustInput(true);
                BasedataProp mess=(BasedataProp) messagenumber.getProperty();
                mess.setMustInput(true);
            }else {
                BasedataEdit messagenumber =(BasedataEdit) this.getView().getControl("jrx_messagenumber");
                messagenumber.setMustInput(false);
                BasedataProp mess=(BasedataProp) messagenumber.getProperty();
                mess.setMustInput(false);
            }
        }
        // Only the board-meeting count is limited to Chinese numerals; the party and office counts
        // are not checked.
        if ("jrx_dsnext".equals(name)){
            Chinesenumerals(name);
        }
        // Runs after every field change, whatever the field, so the three meeting labels follow
        // the current year and count fields.
        upnumber();
    }

    /**
     * 校验字段只包含中文数字，否则清空并提示
     */
    private void Chinesenumerals(String field){
        String[] chinese={"零","一","二","三","四","五","六","七","八","九","十"};
        String value =(String) this.getModel().getValue(field);
        // Null or empty values are accepted without a check.
        if (!kd.bos.util.StringUtils.isNotEmpty(value)){
            return;
        }
        // split("") gives one string per character, so "十二" is checked as "十" and then "二". The
        // first character outside the table clears the field, shows the board-number tip and stops
        // the loop.
        String[] split = value.split("");
        for (String chin:split){
            List<String> asList = Arrays.asList(chinese);
            if (!asList.contains(chin)){
                this.getModel().setValue(field,"");
                this.getView().showTipNotification("董事会编号填写错误！");
                return;
            }
        }
    }

    /**
     * 当申请部门编号为“01”时，部门编号必填
     */
    private void departmentcode(){
        // Called only from afterBindData, so the requirement follows the department as it was
        // bound.
        DynamicObject applyfororg=(DynamicObject) this.getModel().getValue("jrx_applyfororg");
        // A department numbered "01" needs a department code, which beforeDoOperation maps to the
        // "01" or "02" segment of the regime number.
        if(applyfororg!=null&&"01".equals(applyfororg.get("number"))){
            ComboEdit departmentcode =(ComboEdit) this.getView().getControl("jrx_departmentcode");
            departmentcode.setMustInput(true);
            ComboProp dep=(ComboProp) departmentcode.getProperty();
            dep.setMustInput(true);
        }else {
            ComboEdit departmentcode =(ComboEdit) this.getView().getControl("jrx_departmentcode");
            departmentcode.setMustInput(false);
            ComboProp dep=(ComboProp) departmentcode.getProperty();
            dep.setMustInput(false);
        }
    }

    private void upnumber(){
        IDataModel model = this.getModel();
        // Each label is built only when both its date and its count are present; otherwise the
        // label is set to null. For example, count "3" gives the formatted date followed by " 年第 3
        // 次党委会会议".
        Date year = (Date)model.getValue("jrx_gzzdyear");
        String next=(String)model.getValue("jrx_next");
        // The pattern of the shared CBDUtils.sDate decides how the date appears in all three
        // labels.
        SimpleDateFormat sDate = CBDUtils.sDate;
        String partyyear=null;
        if(year!=null){partyyear=sDate.format(year);}
       if(year!=null&&!StringUtils.isEmpty(next)){model.setValue("jrx_partyno", partyyear+" 年第 "+next+" 次党委会会议");}else{model.setValue("jrx_partyno",null);}

        // The office-meeting label uses the same rule with jrx_bgyear and jrx_nexts.
        Date bgyear = (Date)model.getValue("jrx_bgyear");
        String nexts=(String)model.getValue("jrx_nexts");
        String administrationyear=null;
        if (bgyear!=null){administrationyear=sDate.format(bgyear);}
        if(bgyear!=null&&!StringUtils.isEmpty(nexts)){model.setValue("jrx_administrationno",administrationyear+" 年第 "+nexts+" 次总经理办公会会议");}else{model.setValue("jrx_administrationno",null);}

        // The board-meeting label uses the same rule with jrx_bodyear and jrx_dsnext.
        Date bodyear = (Date)model.getValue("jrx_bodyear");
        String dsnext=(String)model.getValue("jrx_dsnext");
        String directoryear=null;
        if (bodyear!=null){directoryear=sDate.format(bodyear);}
        if(bodyear!=null&&!StringUtils.isEmpty(dsnext)){model.setValue("jrx_boardno",directoryear+" 年第 "+dsnext+" 次董事会会议");}else {model.setValue("jrx_boardno",null);}
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The before-F7 hook goes to beforeF7Select. The after-F7 lambda reads the edition of the
        // chosen referenced bill and stores the next edition on this bill.
        BasedataEdit messagenumber =(BasedataEdit) this.getControl("jrx_messagenumber");
        messagenumber.addBeforeF7SelectListener(this);
        messagenumber.addAfterF7SelectListener(event ->{
            DynamicObject message =(DynamicObject)this.getModel().getValue("jrx_messagenumber");
            // Clearing the selection leaves this bill's edition unchanged.
            if (message!=null){
                String  regimee=message.getString("jrx_regimeedition");
                String front=regimee.substring(0,1);
                String queen=regimee.substring(1,2);
                int que = Integer.parseInt(queen);
                // Same stepping as afterCopyData: "B1" becomes "B2", and "B4" becomes "C0".
                if (que<4){
                    que++;
                    regimee = front+que;
                }else if (que==4){
                    String[] english={"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S",
                            "T","U","V","W","X","Y","Z"};
                    int pos=0;
                    for (String string:english){
                        pos++;
                        if (string.equals(front)){
                            front=english[pos++];
                            que=0;
                            break;
                        }
                    }
                    regimee=front+que;
                }
                this.getModel().setValue("jrx_regimeedition",regimee);
            }
        });
        // Both panels send their uploads to upload(), which rejects .zip files.
        AttachmentPanel attissue =(AttachmentPanel)this.getControl("jrx_attissue");
        attissue.addUploadListener(this);
        AttachmentPanel attrecord =(AttachmentPanel)this.getControl("jrx_attrecord");
        attrecord.addUploadListener(this);
    }

    /**
     * 保存或提交前校验附件是否上传并生成制度编号，保存时按节点校验必填信息
     * @param e
     */
    @SuppressWarnings("deprecation")
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate source = (FormOperate)e.getSource();
        String key = source.getOperateKey();
        if (StringUtils.equals(key,"save") || StringUtils.equals(key,"submit")){
            try {
                // Only the panel keyed "attachmentpanel" is checked here. An empty list cancels
                // both save and submit before any number is built.
                AttachmentPanel control= (AttachmentPanel) this.getControl("attachmentpanel");
                List<Map<String, Object>> data = control.getAttachmentData();
                if(data.size() == 0){
                    this.getView().showErrorNotification("附件未上传！");
                    e.setCancel(true);
                    return;
                }
                // 编号
                IDataModel model= this.getModel();
                // 申请部门
                DynamicObject org = (DynamicObject)model.getValue("jrx_applyfororg");
                // 部门编号
                String orgnum = null;
                // For department "01" the segment comes from the department code: "A" gives "01"
                // and "B" gives "02". Any other code leaves orgnum null, which string
                // concatenation writes as "null".
                if(org!=null&&"01".equals(org.get("number"))){
                    Object departmentcode = this.getModel().getValue("jrx_departmentcode");
                    if ("A".equals(departmentcode)){
                        orgnum="01";
                    }
                    else if ("B".equals(departmentcode)){
                        orgnum="02";
                    }
                }else {
                    orgnum = (String)org.get("number");
                }
                String businn =((DynamicObject)model.getValue("jrx_businesscode")).getString("number");
                String sys =((DynamicObject) model.getValue("jrx_systemcode")).getString("number");
                // 版次
                String regime=model.getValue("jrx_regimeedition").toString();
                // The order number is left-padded to three digits: "7" becomes "007" and "45"
                // becomes "045". Longer values are used unchanged.
                String regimeoeder=model.getValue("jrx_regimeoedermath").toString();
                if (regimeoeder.length()==1){regimeoeder="00"+regimeoeder;}
                else if (regimeoeder.length()==2){regimeoeder="0"+regimeoeder;}
                // Example: business "GL", department "03", order "007", edition "A1" and system
                // "S2" give "Q/XXGS·GL-03-007(A1)-S2".
                String regimenumber="Q/XXGS·"+businn+"-"+orgnum+"-"+regimeoeder+"("+regime+")"+"-"+sys;
                model.setValue("jrx_regimenumber",regimenumber);

            }catch (Exception ex){
                // Exceptions from the numbering above, such as an unset business or system code,
                // are only printed. The operation is not cancelled, and the regime number keeps
                // its earlier value.
                ex.printStackTrace();
            }
            // Node checks run for save only; submit skips them. Each branch tests the "nodal"
            // parameter the page was opened with.
            if (StringUtils.equals(key,"save")){
                FormShowParameter parameter = this.getView().getFormShowParameter();
                Object nodal= parameter.getCustomParam("nodal");
                // The attorney node needs at least one file in the jrx_attorney panel, and its
                // branch returns early either way.
                if("attorney".equals(nodal)){
                    AttachmentPanel attachmentpanel =(AttachmentPanel) this.getControl("jrx_attorney");
                    if (attachmentpanel.getAttachmentData().size()==0){
                        e.setCancel(true);
                        e.setCancelMessage("请上传律师意见！");
                        return;
                    }
                    return;
                }
                else if ("party".equals(nodal)){
                    // 党委会年
                    Object gzzdyear= this.getModel().getValue("jrx_gzzdyear");
                    // 第几次党委会
                    Object next= this.getModel().getValue("jrx_next");
                    // Party node: both the year and the count must be set, and an empty-string
                    // count is treated as missing.
                    if(gzzdyear !=null && next !=null && !"".equals(next)){
                        return;
                    }
                    e.setCancel(true);
                    e.setCancelMessage("请填写党委会编号！");
                }
                else if ("partynumber".equals(nodal)){
                    // 办公会年
                    Object bgyear= this.getModel().getValue("jrx_bgyear");
                    // 第几次办公会
                    Object nexts= this.getModel().getValue("jrx_nexts");
                    // The partynumber node checks the office-meeting fields first, then the
                    // board-meeting fields, so the office message wins when both are missing.
                    if(bgyear !=null && nexts !=null && !"".equals(nexts)){
                        Object bodyear= this.getModel().getValue("jrx_bodyear");
                        // 第几次董事会
                        Object dsnext= this.getModel().getValue("jrx_dsnext");
                        if (bodyear ==null || dsnext ==null || "".equals(dsnext)) {
                            e.setCancel(true);
                            e.setCancelMessage("请填写董事会编号！");
                        }
                    }else {
                        e.setCancel(true);
                        e.setCancelMessage("请填写办公会编号！");
                    }
                }
                else if ("dispatch".equals(nodal)){
                    // 发文文号
                    Object dispatch= this.getModel().getValue("jrx_dispatch");
                    // The dispatch node needs a non-empty document number. afterBindData also
                    // makes the release date required for this node.
                    if(dispatch !=null && !"".equals(dispatch)){
                        return;
                    }
                    e.setCancel(true);
                    e.setCancelMessage("请填写发文文号！");
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs d) {
        super.afterDoOperation(d);
        String key = d.getOperateKey();
        if (key.equals("save")||key.equals("submit")){
            IDataModel model = this.getModel();
            // jrx_newest is unboxed directly to a boolean.
            boolean newset =(boolean)model.getValue("jrx_newest");
            Object alter =model.getValue("jrx_alteration");
            // Only a bill flagged newest that records an alteration source retires that source.
            // The bill whose number sits in this parent page's cache entry is loaded and its
            // jrx_newest is set to false.
            if (newset&&alter!=null&&!"".equals(alter)){
                DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
                String no=(String) cache.get("billno"+this.getView().getFormShowParameter().getParentPageId());
                QFilter filter=new QFilter("billno","=",no);
                // Only billno and jrx_newest are loaded, and update writes that object back. If no
                // bill matches, nothing is changed.
                DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle("jrx_signandseal", "billno,jrx_newest", filter.toArray());
                if(loadSingle!=null){
                    loadSingle.set("jrx_newest",false);
                    SaveServiceHelper.update(loadSingle);
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    /**
     * 上传文件校验，不允许上传压缩文件
     * @param e
     */
    @Override
    public void upload(UploadEvent e) {
        UploadListener.super.upload(e);
        AttachmentPanel source = (AttachmentPanel) e.getSource();
        // Only the two panels registered in registerListener are checked. Each URL entry is a map
        // whose "name" is the file name.
        if ("jrx_attissue".equals(source.getKey())||"jrx_attrecord".equals(source.getKey())){
            Object[] urls=e.getUrls();
            for (Object url:urls){
                LinkedHashMap<Object, Object> map =(LinkedHashMap<Object, Object>) url;
                String name =(String) map.get("name");
                // The first name ending in ".zip" cancels the whole upload and shows an error;
                // names with other endings pass.
                if (name.endsWith(".zip")){
                    e.setCancel(true);
                    this.getView().showErrorNotification("不允许上传压缩文件！");
                    return;
                }
            }
        }
    }

    @Override
    public void beforeUpload(BeforeUploadEvent e) {
        UploadListener.super.beforeUpload(e);
        e.getItemKey();
        List<Map<String, Object>> attachInfos = e.getAttachInfos();
        for (Map map:attachInfos){
        }
    }

    /**
     * @param e 事件对象
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        // Only the message-number selection is handled here, and only when a department is set.
        if (name.equals("jrx_messagenumber")){
            DynamicObject org = (DynamicObject)this.getModel().getValue("jrx_applyfororg");
            if(org!=null){
            ListShowParameter formShowParameter = (ListShowParameter)e.getFormShowParameter();
            }
        }
    }

}
