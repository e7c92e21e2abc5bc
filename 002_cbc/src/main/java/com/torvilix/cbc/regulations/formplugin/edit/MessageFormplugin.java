/*
 * Drives the edit form of jrx_message bills in the kd.bos form framework. When fields change it
 * fills names and composed numbers. Before save it builds a missing regime number and a
 * semicolon-joined list of attachment names. After a successful save it copies attachments from
 * the linked jrx_signandseal bill once, guarded by jrx_dragin. A distributed cache entry keyed by
 * "revocation" plus the parent page id is read in afterBindData and beforeDoOperation and removed
 * in beforeClosed; it switches the form between ordinary editing and a revocation or abolish mode
 * in which the abolish fields are required. Field clicks open filtered lists whose chosen rows
 * return through closedCallBack, buttons and F7 detail views open linked bills modally, and upload
 * events gather uids into pkidList until afterUpload empties it.
 */
package com.torvilix.cbc.regulations.formplugin.edit;

import com.torvilix.att.AttachmentUntil;
import com.torvilix.cbd.common.util.CBDUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.curator.shaded.com.google.common.base.Objects;

/**
 * Serves as form plugin, as upload listener on the attachment panel (registered in
 * registerListener), and as consumer of F7 detail-view events, which are handled in accept.
 */
public class MessageFormplugin extends AbstractFormPlugin implements UploadListener ,Consumer<BeforeF7ViewDetailEvent> {

    /**
     * Holds uids gathered by upload from the current upload batch; afterUpload empties it, so
     * entries live only between those two events.
     */
    List pkidList = new ArrayList();

    /**
     * Reacts to each field change. It copies base-data names into their text fields and saves when
     * the attachment count changes. It then always recomputes the composed numbers through
     * upnumber and, only for a regime number change, parses that number in upregimenumber.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        //根据变化的属性名称进行处理
        String name = e.getProperty().getName();

        if (name.equals("jrx_regimenumber")) {//制度编号

            Object sign = this.getModel().getValue("jrx_signandsealno");
            QFilter filter = new QFilter("billno","=",sign);
            DynamicObject query = BusinessDataServiceHelper.loadSingle("jrx_signandseal", "id,billno,jrx_rulessystem", filter.toArray());

        }else if(name.equals("jrx_businessnumber")){//归口处室编码
            // The business code is base data, and its name is mirrored into jrx_businessname; a
            // cleared code writes nothing, so the old name stays.
            DynamicObject businessnumber = (DynamicObject) this.getModel().getValue("jrx_businessnumber");
            if(businessnumber!=null){
                this.getModel().setValue("jrx_businessname",businessnumber.get("name"));
            }

        }else if(name.equals("jrx_systemcode")){//制度体系编号
            // Same rule for the system code: its name goes into jrx_systemname only when a code is
            // set.
            DynamicObject businessnumber = (DynamicObject) this.getModel().getValue("jrx_systemcode");
            if(businessnumber!=null){
                this.getModel().setValue("jrx_systemname",businessnumber.get("name"));
            }
        }else if(name.equals("jrx_attachmentcountfield")){//保存附件
            // A change in the attachment count triggers the form's save operation, which in turn
            // runs beforeDoOperation and afterDoOperation below.
            this.getView().invokeOperation("save");
        }

        //修改制度/报告编号
        upnumber();
        //自动填充 制度编号 (制度编码的填充)
        if ("jrx_regimenumber".equals(name)) {
            // Only a regime number change reaches this parse; other changes leave the derived
            // order and system code untouched.
            upregimenumber();
        }

    }

    //自动填充 制度编号
    private void upregimenumber() {
        // The regime number is read as text. A value that is empty or not exactly 22 characters
        // long falls to the else branch, which resets jrx_regimeordermath to 0.
        String regimenumber = (String) this.getModel().getValue("jrx_regimenumber");

        if (!StringUtils.isEmpty(regimenumber) && regimenumber.length() == 22) {

            // The first six characters are compared before any of the rest is sliced.
            String substring = regimenumber.substring(0, 6);

            if ("".equals(substring)) {
                // Characters at indices 13 to 15 form a three-character order, stored only when
                // isNumber accepts it: 007 is kept, while 0A7 is skipped and the old order
                // remains.
                String regimeoeder = regimenumber.substring(13, 16);
                if (this.isNumber(regimeoeder)) {
                    this.getModel().setValue("jrx_regimeordermath", regimeoeder);
                }
                // The last character (index 21) is the system code, looked up in jrx_system by
                // number.
                String sys = regimenumber.substring(regimenumber.length() - 1, regimenumber.length());

                QFilter filter = new QFilter("number", "=", sys);
                DynamicObject system = QueryServiceHelper.queryOne("jrx_system", "", filter.toArray());

                // When the system is found, its value goes into jrx_systemcode. When there is no
                // match, a tip shows the code and both system code and system name are cleared.
                if (system != null) {
                    this.getModel().setValue("jrx_systemcode", system.get(""));

                } else {
                    this.getView().showTipNotification("" + sys + "");
                    this.getModel().setValue("jrx_systemcode", null);
                    this.getModel().setValue("jrx_systemname", null);

                }

            }
        } else {
            // Applies when the number is empty or its length is not 22.
            this.getModel().setValue("jrx_regimeordermath", 0);
        }
    }


    /**
     * 判断是否是数字
     *
     * @param obj
     * @return
     */
    public boolean isNumber(Object obj) {
        // Any Number instance counts as a number. A string counts when Double.parseDouble
        // succeeds, so 12, -3.5 and 1e3 pass while 12a fails. Null and every other type return
        // false.
        if (obj instanceof Number) {
            return true;
        } else if (obj instanceof String) {
            try {
                Double.parseDouble((String) obj);
                return true;
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }


    //修改制度/报告编号
    private void upnumber() {
        //制度/报告编号生成
        IDataModel model = this.getModel();
        // Each of the three blocks pairs one part with a sequence text and writes a composed
        // number, or null when either piece is missing, so clearing a piece also clears the number
        // built from it.
        Date year = (Date) model.getValue("");
        String next = (String) model.getValue("");
        //日期格式化对象
        SimpleDateFormat sdate = CBDUtils.sDate;
        String partyyear = null;
        if (year != null) {
            partyyear = sdate.format(year);
        }

        if (year != null && !StringUtils.isEmpty(next)) {

            // With both pieces present, the formatted date and the sequence are joined with fixed
            // literals into jrx_partyno.
            model.setValue("jrx_partyno", partyyear + "" + next + "");
        } else {
            model.setValue("jrx_partyno", null);
        }

        // Same rule for the administration number, built from jrx_bgyear and jrx_nexts into
        // jrx_administrationno.
        Date bgyear = (Date) model.getValue("jrx_bgyear");
        String nexts = (String) model.getValue("jrx_nexts");
        String administrationyear = null;
        if (bgyear != null) {
            administrationyear = sdate.format(bgyear);
        }
        if (bgyear != null && !StringUtils.isEmpty(nexts)) {
            model.setValue("jrx_administrationno", administrationyear + "" + nexts + "");
        } else {
            model.setValue("jrx_administrationno", null);
        }

        // The board number needs both jrx_dsboundary and jrx_dsnext as non-empty text; no date is
        // involved.
        String dsboundary = (String) model.getValue("jrx_dsboundary");
        String dsnext = (String) model.getValue("jrx_dsnext");
        if (!StringUtils.isEmpty(dsboundary) && !StringUtils.isEmpty(dsnext)) {
            model.setValue("jrx_boardno", "" + dsboundary + "" + dsnext + "");
        } else {
            model.setValue("jrx_boardno", null);
        }
    }


    /**
     * Runs before each operation and acts only on save. It adjusts status for revocation or
     * abolish mode, fills in a missing regime number and records attachment names, so these values
     * are already in the model when the save persists it.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate source = (FormOperate) e.getSource();

        String key = source.getOperateKey();

        // Same cache region and key as afterBindData and beforeClosed. The entry is keyed by the
        // parent page id, so each opening page carries its own mode.
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");

        Object rev = cache.get("revocation" + this.getView().getFormShowParameter().getParentPageId());

        // Revocation mode also clears jrx_revocation, which afterBindData set to true; abolish
        // mode only rewrites billstatus.
        if (key.equals("save") && Objects.equal("revocation", rev)) {
            this.getModel().setValue("billstatus", "");
            this.getModel().setValue("jrx_revocation", false);
        } else if (key.equals("save") && Objects.equal("abolish", rev)) {
            this.getModel().setValue("billstatus", "");
        }


        if (key.equals("save")) {

            // A regime number is composed only when none was entered and the draft department,
            // business code and system code are all set; otherwise the existing number is kept.
            IDataModel model = this.getModel();
            //起草部门
            DynamicObject draft = (DynamicObject) model.getValue("jrx_draft");
            //制度编号
            String number = (String) this.getModel().getValue("jrx_regimenumber");
            //有的时候需要自己生成单据的制度编号
            //制度编号 企业代码+归口处室代码-起草部门代码-制度印发顺序数(制度版本)-制度体系代码
            if (draft != null && StringUtils.isEmpty(number) && model.getValue("jrx_businessnumber") != null && model.getValue("jrx_systemcode") != null) {
                //起草部门
                String orgnum = (String) draft.get("number");
                //业务归口处室
                String businn = ((DynamicObject) model.getValue("jrx_businessnumber")).getString("number");
                //制度体系
                String sys = ((DynamicObject) model.getValue("jrx_systemcode")).getString("number");
                //制度编号版本
                String regime = model.getValue("jrx_regimeedition").toString();
                //制度编号版本顺序
                String regimeoeder = model.getValue("jrx_regimeordermath").toString();

                // jrx_regimeedition and jrx_regimeordermath must hold values here, because
                // toString is called on both. The order is padded to three digits: 7 becomes 007,
                // 42 becomes 042, and 123 or longer stays as is. For example, business B01, draft
                // D02, order 7, edition 1 and system S give a number ending in B01-D02-007(1)-S.
                if (regimeoeder.length() == 1) {
                    regimeoeder = "00" + regimeoeder;
                } else if (regimeoeder.length() == 2) {
                    regimeoeder = "0" + regimeoeder;
                }

                //企业代码暂时固定
                String regimenumber = "" + businn + "-" + orgnum + "-" + regimeoeder + "(" + regime + ")" + "-" + sys;
                //设置制度编号
                model.setValue("jrx_regimenumber", regimenumber);
            }


            // Attachment names on the panel are joined with semicolons, so a.pdf and b.docx give
            // a.pdf;b.docx. With no attachments the name stays null and jrx_filenames is cleared.
            AttachmentPanel upper = this.getControl("attachmentpanel");
            List<Map<String,Object>> upperdata = upper.getAttachmentData();
            String name = null;
            for(Map<String,Object> map: upperdata){
                if(name == null){
                    name = map.get("name").toString();
                }else{
                    name+=";"+map.get("name").toString();
                }

            }
            this.getModel().setValue("jrx_filenames",name);
        }


    }


    /**
     * Removes this page's mode entry from the shared cache when the form closes, so a later form
     * opened under the same parent page id does not inherit revocation or abolish mode.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
        cache.remove("revocation" + this.getView().getFormShowParameter().getParentPageId());
    }

    /**
     * Runs after data is bound. It defaults two dates, resets label fields, applies revocation or
     * abolish mode from the cache, and locks key fields for bills opened from document management.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        Object value = this.getModel().getValue("");

        // When the value read at the start is null, today's date is written as yyyy-MM-dd text
        // into that field and into jrx_bgyear, which upnumber reads for the administration number.
        if(value == null){
            Date nowDate = new Date();

            // 创建SimpleDateFormat（日期格式化器）
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

            // 指定日期时间格式，并格式化日期时间
            getModel().setValue("",simpleDateFormat.format(nowDate));
            getModel().setValue("jrx_bgyear",simpleDateFormat.format(nowDate));
        }


        //年度标签
        this.getModel().setValue("jrx_labelnian","");
        //会议号
        this.getModel().setValue("jrx_conference","");
        //年度标签
        this.getModel().setValue("jrx_bgyearchina","");
        //会议号
        this.getModel().setValue("jrx_bgconference","");
        //年度标签
        this.getModel().setValue("jrx_sdyearchina","");
        //会议号
        this.getModel().setValue("jrx_dsconference","");
        //审定会议号
        this.getModel().setValue("jrx_dsmeethig","");

        // Reads the mode stored for the parent page; only the values revocation or abolish switch
        // on the required abolish fields.
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");

        Object rev = cache.get("revocation" + this.getView().getFormShowParameter().getParentPageId());

        if (Objects.equal("revocation", rev) || Objects.equal("abolish", rev)) {

            // Marks the bill as under revocation; in revocation mode beforeDoOperation clears this
            // flag again on save.
            this.getModel().setValue("jrx_revocation", true);

            //必录 废止标记
            FieldEdit abolishmarkField = this.getView().getControl("jrx_abolishmark");
            // Required is set on both the control and its property, and both fields are enabled,
            // so the user can and must fill in the abolish mark and date.
            abolishmarkField.setMustInput(true);
            TextProp abolishmark = (TextProp) abolishmarkField.getProperty();
            abolishmark.setMustInput(true);
            //创建当前废止标记可以编辑
            this.getView().setEnable(true, "jrx_abolishmark");

            //必录废止日期
            FieldEdit abolishdateField = this.getView().getControl("jrx_abolishdate");
            this.getView().setEnable(true, "jrx_abolishdate");
            abolishdateField.setMustInput(true);
            DateProp abolishdate = (DateProp) abolishdateField.getProperty();
            abolishdate.setMustInput(true);

        } else {
            //必录 废止标记
            FieldEdit abolishmarkField = this.getView().getControl("jrx_abolishmark");
            // Outside those modes both fields become optional again, and every abolish-related
            // field, including the two F7 fields, is disabled.
            abolishmarkField.setMustInput(false);
            TextProp abolishmark = (TextProp) abolishmarkField.getProperty();
            abolishmark.setMustInput(false);


            //必录废止日期
            FieldEdit abolishdateField = this.getView().getControl("jrx_abolishdate");
            abolishdateField.setMustInput(false);
            DateProp abolishdate = (DateProp) abolishdateField.getProperty();
            abolishdate.setMustInput(false);

            //当前在不是废止修订下，不能进行以下操作
            //废止原因（党委会）  不允许输入
            //废止原因（业务处室） 不允许输入
            //复审情况及修订情况 不允许输入
            //复审记录 不允许输入
            //复审决定 不允许输入
            //复审记录f7
            //复审决定f7
            //输入的数据禁止操作
            this.getView().setEnable(false, "jrx_abolishmark", "jrx_abolishdate",
                    "jrx_abolishparty", "jrx_abolishoffice", "jrx_abolishdirector",
                    "jrx_abolishexaminef7", "jrx_abolishexamine");
        }


        // A document custom parameter equal to document, together with a matching bill status,
        // marks a bill opened from document management; prohibit then makes its key fields
        // read-only.
        String document = (String)this.getView().getFormShowParameter().getCustomParam("document");

        //当前单据状态
        Object billstatus = this.getModel().getValue("billstatus");

        //当前页面才是文档管理页面点击过来的单据
        if("".equals(billstatus) && !StringUtils.isEmpty(document) && "document".equals(document)){
            this.prohibit();
        }
    }

    /**
     * @描述 在是从文档管理点过来的  点过来的制度申请不能进行编辑
     **/
    private void prohibit(){
        // Disables the attachment panel and the regime number, draft, edition, system detail and
        // party type fields; all other fields stay editable.
        this.getView().setEnable(false,"attachmentpanel","jrx_regimenumber","jrx_draft","jrx_regimeedition",
                "jrx_systemcodemoremsg","jrx_partytype");
    }

    /**
     * After a successful save linked to a sign-and-seal bill, copies that bill's attachments once
     * and persists the flag that stops the copy from repeating.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        //获取当前单据操作
        String key = e.getOperateKey();

        if (key.equals("save")) {

            //制度印发依据
            String signandsealno = (String) this.getModel().getValue("jrx_signandsealno");
            //制度申请表id
            Long id = (Long) this.getModel().getValue("");

            // Runs only when jrx_signandsealno is filled and the save succeeded. The bill is then
            // reloaded by id, so the later changes are saved on the stored record rather than
            // through the form model.
            if (!StringUtils.isEmpty(signandsealno) && e.getOperationResult().isSuccess()) {

                DynamicObject message = BusinessDataServiceHelper.loadSingle(id, "jrx_message");

                QFilter filter = new QFilter("billno", "=", signandsealno);
                DynamicObject queryOne = BusinessDataServiceHelper.loadSingle("jrx_signandseal", "id,billno,jrx_rulessystem", filter.toArray());

                //获取是否拖入标识
                boolean dragin = (boolean)this.getModel().getValue("jrx_dragin");
                //判断是否有上一单据
                if (queryOne != null && !dragin) {
                    // A jrx_dragin already set true by an earlier pass skips this branch, so
                    // attachments are copied at most once per bill.
                    List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("jrx_signandseal", queryOne.get(""), "attachmentpanel");

                    AttachmentPanel control = this.getControl("attachmentpanel");
                    List<Map<String, Object>> attachmentData = control.getAttachmentData();

                    // Copies only when the source has attachments and this form's panel has none,
                    // so attachments the user has already added are never replaced. The copied
                    // names are joined with semicolons, as in beforeDoOperation.
                    if (attachments.size() > 0 && attachmentData.size() == 0) {
                        AttachmentUntil.uploadTargetAttachments("jrx_message", id, "attachmentpanel", attachments);
                        String name = null;
                        for(Map<String,Object> map:attachments){
                            if(name == null){
                                name = map.get("name").toString();
                            }else{
                                name+=";"+map.get("name").toString();
                            }

                        }
                        message.set("jrx_filenames",name);

                    }

                    // The flag is set even when nothing was copied, and this separate save writes
                    // it, together with any new file names, to the stored bill.
                    message.set("jrx_dragin",true);
                    SaveServiceHelper.save(new DynamicObject[]{message});
                }
            }
        }

    }

    /**
     * Builds an id shaped like rc-upload-<milliseconds>-<n>. n is (int)(1 + random*10), and since
     * random lies in [0,1), n ranges from 1 to 10; for example 0.37 gives 4.
     */
    private StringBuffer getUid() {
        StringBuffer uid = new StringBuffer("rc-upload-");
        uid.append(new Date().getTime());
        uid.append("-");

        int temp = (int) (1 + Math.random() * (10 - 1 + 1));
        uid.append(temp);
        return uid;
    }


    /**
     * Registers clicks on the three fields and two buttons that click handles, and adds this
     * plugin as upload listener on the attachment panel so that upload and afterUpload are called.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners("jrx_regimenumber");

        this.addClickListeners("jrx_examinenumber");

        this.addClickListeners("jrx_abolishexamine");

        this.addClickListeners("jrx_buttonap");

        this.addClickListeners("jrx_buttonap1");

        AttachmentPanel upper = this.getControl("attachmentpanel");

        upper.addUploadListener(this);

    }

    /**
     * Dispatches on the control key. The three fields open filtered lists whose selection returns
     * through closedCallBack; the two buttons look up a bill by the entered number and open it.
     */
    @Override
    public void click(EventObject e) {
        super.click(e);
        //获取当前的控件
        Control source = (Control) e.getSource();
        //获取控件的key
        String key = source.getKey();
        if ("jrx_regimenumber".equals(key)) {
            //要打开的form对象


            ListShowParameter showListForm = ShowFormHelper.createShowListForm("jrx_signandseal", false);
            // 设置回调，回调到当前插件触发的 closedCallBack() 方法
            showListForm.setCloseCallBack(new CloseCallBack(this, "signand"));

            // The list is filtered on billstatus. Callback id signand tells closedCallBack to copy
            // the whole selected bill into this form.
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            //打开的列表为审核界面
            listFilterParameter.setFilter(new QFilter("billstatus", "=", ""));
            showListForm.setListFilterParameter(listFilterParameter);
            this.getView().showForm(showListForm);
        } else if ("jrx_examinenumber".equals(key)) {

            // Same list as above, but callback id examinenumber copies only the bill number.
            ListShowParameter showListForm = ShowFormHelper.createShowListForm("jrx_signandseal", false);

            // 设置回调，回调到当前插件触发的 closedCallBack() 方法
            showListForm.setCloseCallBack(new CloseCallBack(this, "examinenumber"));

            ListFilterParameter listFilterParameter = new ListFilterParameter();
            //打开的列表为审核界面
            listFilterParameter.setFilter(new QFilter("billstatus", "=", ""));
            showListForm.setListFilterParameter(listFilterParameter);
            this.getView().showForm(showListForm);

        } else if ("jrx_buttonap".equals(key)) {
            // The entered number is trimmed before the billno lookup. An unknown number shows an
            // error that includes it; an empty field shows a plain error.
            String examinenumber = (String) this.getModel().getValue("jrx_examinenumber");
            if (!StringUtils.isEmpty(examinenumber)) {
                QFilter filter = new QFilter("billno", "=", examinenumber.trim());
                DynamicObject signandseal = QueryServiceHelper.queryOne("jrx_signandseal", "", filter.toArray());

                if (signandseal != null) {
                    //单据编辑
                    BillShowParameter showParameter = new BillShowParameter();
                    //关联单据的表单标识
                    showParameter.setFormId("jrx_signandseal");
                    //设置单据主键
                    showParameter.setPkId(signandseal.get(""));
                    //采用模态方式打开
                    showParameter.getOpenStyle().setShowType( ShowType.Modal );
                    this.getView().showForm( showParameter );
                } else {
                    this.getView().showErrorNotification(examinenumber+"");
                }
            } else {
                this.getView().showErrorNotification("");
            }

        } else if ("jrx_abolishexamine".equals(key)) {
            // Lists jrx_abolish bills instead; callback id abolish fills jrx_abolishexamine.
            ListShowParameter showListForm = ShowFormHelper.createShowListForm("jrx_abolish", false);
            // 设置回调，回调到当前插件触发的 closedCallBack() 方法
            showListForm.setCloseCallBack(new CloseCallBack(this, "abolish"));
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            //打开的列表为审核界面
            listFilterParameter.setFilter(new QFilter("billstatus", "=", ""));
            showListForm.setListFilterParameter(listFilterParameter);
            this.getView().showForm(showListForm);

        } else if ("jrx_buttonap1".equals(key)) {

            // Mirrors jrx_buttonap for jrx_abolish bills, keyed by the number in
            // jrx_abolishexamine.
            String examinenumber = (String) this.getModel().getValue("jrx_abolishexamine");
            if (!StringUtils.isEmpty(examinenumber)) {
                QFilter filter = new QFilter("billno", "=", examinenumber.trim());
                DynamicObject signandseal = QueryServiceHelper.queryOne("jrx_abolish", "", filter.toArray());

                if (signandseal != null) {
                    //单据编辑
                    BillShowParameter showParameter = new BillShowParameter();
                    //关联单据的表单标识
                    showParameter.setFormId("jrx_abolish");
                    //设置单据主键
                    showParameter.setPkId(signandseal.get(""));
                    //采用模态方式打开
                    showParameter.getOpenStyle().setShowType( ShowType.Modal );
                    this.getView().showForm( showParameter );
                } else {
                    this.getView().showErrorNotification(examinenumber+"");
                }
            } else {
                this.getView().showErrorNotification("");
            }
        }

    }


    /**
     * Handles the lists opened by click. Null return data leaves the model unchanged, and only the
     * first selected row is used.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        String actionId = e.getActionId();

        IDataModel model = this.getModel();

        if (actionId.equals("signand")) {

            ListSelectedRowCollection select = (ListSelectedRowCollection) e.getReturnData();
            //判断是否选择了单据
            if (select != null) {

                //获取所选单据的主键
                Object primary = select.get(0).getPrimaryKeyValue();

                //查询当前单据
                DynamicObject signandseal = BusinessDataServiceHelper.loadSingle(primary, "jrx_signandseal");


                // Copies the selected sign-and-seal bill into this form, mapping fields whose
                // names differ, such as jrx_businesscode to jrx_businessnumber and jrx_applyfororg
                // to jrx_draft. Its billno fills three number fields.
                model.setValue("jrx_regime", signandseal.get("jrx_regime"));
                model.setValue("jrx_regimenumber", signandseal.get("jrx_regimenumber"));
                model.setValue("jrx_businessnumber", signandseal.getDynamicObject("jrx_businesscode"));
                model.setValue("jrx_businessname", signandseal.get("jrx_businessname"));
                model.setValue("jrx_draft",signandseal.getDynamicObject("jrx_applyfororg"));
                model.setValue("jrx_regimeorder", signandseal.get("jrx_regimeoeder"));
                model.setValue("jrx_regimeedition", signandseal.get("jrx_regimeedition"));
                model.setValue("jrx_systemcode",signandseal.getDynamicObject("jrx_systemcode"));
                model.setValue("jrx_systemname", signandseal.get("jrx_systemname"));
                model.setValue("jrx_regimeetype", signandseal.get("jrx_regimetype"));
                model.setValue("jrx_referencenumber", signandseal.get("jrx_dispatch"));
                model.setValue("jrx_peoperty", signandseal.get("jrx_revise"));
                model.setValue("jrx_partynumber", signandseal.get("jrx_partycommittee"));
                model.setValue("jrx_officenumber", signandseal.get("jrx_office"));
                model.setValue("jrx_directornumber", signandseal.get("jrx_director"));
                model.setValue("jrx_examinenumber", signandseal.get("billno"));
                model.setValue("jrx_abolishexamine", signandseal.get("billno"));
                // afterDoOperation later uses jrx_signandsealno to find this bill and copy its
                // attachments.
                model.setValue("jrx_signandsealno", signandseal.get("billno"));
                model.setValue("jrx_examinenumberf7", signandseal.get(""));
            }


        }else if(actionId.equals("examinenumber")){

            ListSelectedRowCollection select = (ListSelectedRowCollection) e.getReturnData();
            //判断是否选择了单据
            if (select != null) {

                //获取所选单据的主键
                Object primary = select.get(0).getPrimaryKeyValue();

                //查询当前单据
                DynamicObject signandseal = BusinessDataServiceHelper.loadSingle(primary, "jrx_signandseal");

                // Only the bill number is taken; every other field stays as it was.
                model.setValue("jrx_examinenumber", signandseal.get("billno"));
            }


            //废止标记
        }else if("abolish".equals(actionId)){

            ListSelectedRowCollection select = (ListSelectedRowCollection) e.getReturnData();
            //判断是否选择了单据
            if (select != null) {

                //获取所选单据的主键
                Object primary = select.get(0).getPrimaryKeyValue();

                //查询当前单据
                DynamicObject abolish = BusinessDataServiceHelper.loadSingle(primary, "jrx_abolish");

                // Stores the abolish bill's number, which jrx_buttonap1 later uses to open that
                // bill.
                model.setValue("jrx_abolishexamine", abolish.get("billno"));
            }
        }


    }

    /**
     * Replaces the default F7 detail view for two base-data fields. The event is cancelled and the
     * referenced bill is opened modally by its primary key; nothing opens when the field is empty.
     */
    @Override
    public void accept(BeforeF7ViewDetailEvent event) {
        BasedataEdit source = (BasedataEdit) event.getSource();
        String fieldKey = source.getFieldKey();
        if ("jrx_examinenumberf7".equals(fieldKey)) {
            event.setCancel(true);
            DynamicObject examinenumberf7 = (DynamicObject) this.getModel().getValue("jrx_examinenumberf7");
            if (examinenumberf7 != null) {
                //单据编辑
                BillShowParameter showParameter = new BillShowParameter();
                //关联单据的表单标识
                showParameter.setFormId( "jrx_signandseal" );
                //设置单据主键
                showParameter.setPkId(examinenumberf7.getPkValue());
                //采用模态方式打开
                showParameter.getOpenStyle().setShowType( ShowType.Modal );
                this.getView().showForm( showParameter );

            }

        } else if ("jrx_abolishexaminef7".equals(fieldKey)) {
            // The abolish bill opens in VIEW status, whereas the sign-and-seal bill above opens
            // without a status being set.
            event.setCancel(true);

            DynamicObject abolishexaminef7 = (DynamicObject) this.getModel().getValue("jrx_abolishexaminef7");
            if (abolishexaminef7 != null) {
                //单据编辑
                BillShowParameter showParameter = new BillShowParameter();
                //关联单据的表单标识
                showParameter.setFormId( "jrx_abolish" );
                //设置单据主键
                showParameter.setPkId(abolishexaminef7.getPkValue());
                //采用模态方式打开
                showParameter.getOpenStyle().setShowType( ShowType.Modal );
                //设置为查看状态
                showParameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm( showParameter );

            }
        }
    }

    /**
     * @描述  上传附件监听
     **/
    @Override
    public void upload(UploadEvent evt){
        // Each url entry that is a Map contributes its uid, and other entries are ignored;
        // duplicates are kept, since a list allows them.
        Object[] urls = evt.getUrls();
        for(Object url:urls){
            if(url instanceof Map){
                pkidList.add(((Map) url).get("uid"));
            }
        }
    }

    @Override
    public void afterUpload(UploadEvent evt){
        // Clears pkidList after each upload, so uids from one upload do not carry into the next.
        System.out.println("");
        pkidList.clear();
    }




}
