/*
 * Sets up and scores a supplier evaluation form. On a new bill it fills one entry grid with fixed
 * scoring criteria and maximum scores, adds one legal-risk row to a second grid, and copies
 * attachments from the record that queryOne returns for jrx_fixation into an attachment grid. The
 * custom form parameters "mark", "purchase" and "lawassessment" decide which score columns are
 * mandatory. afterBindData applies this to the controls only, while flow applies it to both
 * controls and properties, setting it before save and clearing it after a successful save or
 * submit. Each score edit is clamped to its row's range, then the weighted total and the grade are
 * recomputed.
 */
package com.torvilix.cbc.sup.formplugin.edit;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.DecimalProp;
import kd.bos.fileservice.extension.FileServiceExt;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mservice.attachment.AttachmentType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;

/**
 * 供应商评估插件
 */
public class SupevaluationEditPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {//预生成表格数据
        super.afterCreateNewData(e);
        // The applicant defaults to the bill's creator, read back from the model's creator value.
        DynamicObject user = (DynamicObject) this.getModel().getValue("creator");
        this.getModel().setValue("jrx_applicant",user);
        IDataModel model = this.getModel();
        StringBuffer sb = new StringBuffer();
        // Each block below follows one pattern: create a row, set the criterion name, its
        // multi-line grading text and its maximum score, and leave the actual score empty for the
        // evaluator.
        int createNewEntryRow = model.createNewEntryRow("jrx_entryentity1");

        sb.append("1.待人诚恳热情，售后服务及时（8-10分）\r\n");
        sb.append("2.服务态度一般，售后服务及时（5-7分）\r\n");
        sb.append("3.服务意识不强，售后响应（0-4分）\r\n");
        model.setValue("jrx_esrocriteriacontent", "公司服务", createNewEntryRow);
        model.setValue("jrx_esrocriterias",sb.toString(),createNewEntryRow);
        model.setValue("jrx_escore", 10, createNewEntryRow);
        model.setValue("jrx_escorevalue", null,createNewEntryRow);
        // Clearing the buffer is needed because it is reused; without it each row's grading text
        // would also carry all earlier rows' text.
        sb.setLength(0);

        sb.append("1.符合市场的产品价格，并比市场还有优惠（11-15分）\r\n");
        sb.append("2.符合市场价格（6-10分）\r\n");
        sb.append("3.比市场价格偏高（0-5分）\r\n");
        createNewEntryRow = model.createNewEntryRow("jrx_entryentity1");
        model.setValue("jrx_esrocriteriacontent", "产品价格", createNewEntryRow);
        model.setValue("jrx_esrocriterias",sb.toString(),createNewEntryRow);
        model.setValue("jrx_escore", 15, createNewEntryRow);
        model.setValue("jrx_escorevalue", null, createNewEntryRow);
        sb.setLength(0);

        sb.append("1.很好，能提前交付（14-15分）\r\n");
        sb.append("2.很好，能按时交付（13分）\r\n");
        sb.append("3.延期交付在3天内（10-12分）\r\n");
        sb.append("4.延期交付4-7天（5-9分）\r\n");
        sb.append("5.延期交付超过7天（0-4分）\r\n");
        createNewEntryRow = model.createNewEntryRow("jrx_entryentity1");
        model.setValue("jrx_esrocriteriacontent", "交付能力", createNewEntryRow);
        model.setValue("jrx_esrocriterias",sb.toString(),createNewEntryRow);
        model.setValue("jrx_escore", 15, createNewEntryRow);
        model.setValue("jrx_escorevalue", null, createNewEntryRow);
        sb.setLength(0);

        sb.append("1.一次性交付产品或服务满足使用需求（15分）\r\n");
        sb.append("2.经沟通调整，交付产品或服务满足使用需求（10-14分）\r\n");
        sb.append("3.经沟通调整，交付产品或服务仍存在问题（0-9分）\r\n");
        createNewEntryRow = model.createNewEntryRow("jrx_entryentity1");
        model.setValue("jrx_esrocriteriacontent", "产品质量", createNewEntryRow);
        model.setValue("jrx_esrocriterias",sb.toString(),createNewEntryRow);
        model.setValue("jrx_escore", 15, createNewEntryRow);
        model.setValue("jrx_escorevalue", null, createNewEntryRow);
        sb.setLength(0);

        sb.append("1.很好，能及时解决所有的产品问题（10分）\r\n");
        sb.append("2.能解决所有的产品问题，及时性较差（8-9分）\r\n");
        sb.append("3.能解决部分产品问题（6-7分）\r\n");
        sb.append("4.不能解决产品问题（0-5分）\r\n");
        createNewEntryRow = model.createNewEntryRow("jrx_entryentity1");
        model.setValue("jrx_esrocriteriacontent", "解决问题能力", createNewEntryRow);
        model.setValue("jrx_esrocriterias",sb.toString(),createNewEntryRow);
        model.setValue("jrx_escore", 10, createNewEntryRow);
        model.setValue("jrx_escorevalue", null, createNewEntryRow);
        sb.setLength(0);

        sb.append("1.很好，能够较好履行合同中各项约定。（11-15分）\r\n");
        sb.append("2.一般，基本履行合同中各项约定。（6-10分）\r\n");
        sb.append("3.较差，较难履行合同中的各项约定。(0-5分)\r\n");
        createNewEntryRow = model.createNewEntryRow("jrx_entryentity1");
        model.setValue("jrx_esrocriteriacontent", "合同履约能力", createNewEntryRow);
        model.setValue("jrx_esrocriterias",sb.toString(),createNewEntryRow);
        model.setValue("jrx_escore", 15, createNewEntryRow);
        model.setValue("jrx_escorevalue", null, createNewEntryRow);
        sb.setLength(0);

        sb.append("1.产品开发能力或服务较强，交付产品或服务满足使用需求。（8-10分）\r\n");
        sb.append("2.产品开发能力或服务一般，交付产品或服务基本满足使用需求。（5-7分）\r\n");
        sb.append("3.产品开发能力或服务较差，较难满足基本使用需求。（0-4分）\r\n");
        createNewEntryRow = model.createNewEntryRow("jrx_entryentity1");
        model.setValue("jrx_esrocriteriacontent", "产品开发能力", createNewEntryRow);
        model.setValue("jrx_esrocriterias",sb.toString(),createNewEntryRow);
        // The maximum scores in jrx_entryentity1 add up to 10+15+15+15+10+15+10 = 90, and the
        // legal row below adds 10, for 100 in all.
        model.setValue("jrx_escore", 10, createNewEntryRow);
        model.setValue("jrx_escorevalue", null, createNewEntryRow);
        sb.setLength(0);

        sb.append("本项满分10分，出现以下情况扣分(以天眼查数据为准):\r\n");
        sb.append("1.失信被执行人(2分)\r\n");
        sb.append("2.股权冻结(2分)\r\n");
        sb.append("3.严重违法(2分)\r\n");
        sb.append("4.被执行人(1分) \r\n");
        sb.append("5.经营异常(2分)\r\n");
        sb.append("6.担保风险(1分)\r\n");
        // The legal-risk row goes into a separate entry, jrx_lawassessment, whose fields are
        // jrx_standard, jrx_checkandevaluate, jrx_score and jrx_mark rather than the jrx_es*
        // fields.
        createNewEntryRow = model.createNewEntryRow("jrx_lawassessment");
        model.setValue("jrx_standard", "法律风险评估", createNewEntryRow);
        model.setValue("jrx_checkandevaluate",sb.toString(),createNewEntryRow);
        model.setValue("jrx_score", 10, createNewEntryRow);
        model.setValue("jrx_mark", null, createNewEntryRow);

        // Attachment rows are appended only after all criteria rows exist.
        getAtt();
    }

    private void getAtt(){
        // queryOne is called with no filter and only the id field, so whichever single
        // jrx_fixation record it returns supplies the attachments; if none is returned, the
        // attachment grid stays empty.
        DynamicObject query = QueryServiceHelper.queryOne("jrx_fixation", "id", null);
        if (query!=null){
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("jrx_fixation", query.get("id"), "attachmentpanel");
            if (attachments!=null&&attachments.size()>0){
                // Each attachment map gives one jrx_supenterpriseatt row, storing its name,
                // attPkId and url. The id and url are later read by beforeDoOperation for preview
                // and download.
                for (Map<String, Object> map:attachments) {
                    int row =this.getModel().createNewEntryRow("jrx_supenterpriseatt");
                    this.getModel().setValue("jrx_attname",map.get("name"),row);
                    this.getModel().setValue("jrx_attid",map.get("attPkId"),row);
                    this.getModel().setValue("jrx_atturl",map.get("url"),row);
                }
            }

        }
    }

    @Override
    public void afterBindData(EventObject e) {//根据流程参数设置评分字段是否必填
        // Only the controls' mandatory flags are set here, not the underlying properties; flow
        // sets both.
        super.afterBindData(e);
        String mark = (String) this.getView().getFormShowParameter().getCustomParam("mark");
        // The field is mandatory only when the parameter equals exactly "mark". Any other value,
        // or a missing one, makes it optional.
        if(!StringUtils.isEmpty(mark) && "mark".equals(mark)){
            DecimalEdit escorevalue = (DecimalEdit) this.getView().getControl("jrx_escorevalue");
            escorevalue.setMustInput(true);
        }else{
            DecimalEdit escorevalue = (DecimalEdit) this.getView().getControl("jrx_escorevalue");
            escorevalue.setMustInput(false);
        }
        String purchase = (String)this.getView().getFormShowParameter().getCustomParam("purchase");
        DecimalEdit jrxDecimalfield = (DecimalEdit) this.getView().getControl("jrx_decimalfield");
        if(!StringUtils.isEmpty(purchase) && "purchase".equals(purchase)){
            jrxDecimalfield.setMustInput(true);
        }else{
            jrxDecimalfield.setMustInput(false);
        }

        String lawassessment = (String)this.getView().getFormShowParameter().getCustomParam("lawassessment");
        DecimalEdit jrxMark = (DecimalEdit) this.getView().getControl("jrx_mark");
        if(!StringUtils.isEmpty(lawassessment) && "lawassessment".equals(lawassessment)){
            jrxMark.setMustInput(true);
        }else{
            jrxMark.setMustInput(false);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {//表格数据事件
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        this.getView();
        this.getPageCache();

        ChangeData[] valueSet = e.getChangeSet();
        for(int i = 0;i<valueSet.length;i++){
            int rowIndex = valueSet[i].getRowIndex();

            // Picking a supplier copies its category, name, classification, cooperation flag and
            // supply scopes onto the header. Clearing the supplier (null) leaves those fields
            // unchanged.
            if ("jrx_supplierfield".equals(name)){
                    DynamicObject sup = (DynamicObject)this.getModel().getValue("jrx_supplierfield");
                    if (sup!=null){
                        this.getModel().setValue("jrx_supcategory",sup.get("jrx_supcategory"));
                        this.getModel().setValue("jrx_supname",sup.get("name"));
                        this.getModel().setValue("jrx_supclassification",sup.get("jrx_supclassification"));
                        this.getModel().setValue("jrx_iscooperation",sup.get("jrx_iscooperation"));
                        this.getModel().setValue("jrx_supclassification",sup.get("jrx_supclassification"));
                        this.getModel().setValue("jrx_supplyofscopes",sup.get("jrx_supplyofscopes"));
                    }
            }
        }

        if ("jrx_escorevalue".equals(name)){
            // The row checked is the entry's current row index, not the rowIndex from the change
            // set.
            int row = this.getModel().getEntryCurrentRowIndex("jrx_entryentity1");
            score("jrx_escore","jrx_escorevalue",row);
        }
        if ("jrx_decimalfield".equals(name)){
            int row = this.getModel().getEntryCurrentRowIndex("jrx_entryentity1");
            // jrx_decimalfield is bounded by the same per-row maximum, jrx_escore, as
            // jrx_escorevalue.
            score("jrx_escore","jrx_decimalfield",row);
        }
        if ("jrx_mark".equals(name)){
            int row = this.getModel().getEntryCurrentRowIndex("jrx_lawassessment");
            score("jrx_score","jrx_mark",row);
        }

        // Any change to one of the three score fields recomputes the overall rating from the
        // column sums.
        if ("jrx_escorevalue".equals(name)||"jrx_mark".equals(name)||"jrx_decimalfield".equals(name)){
            EntryGrid ent = this.getView().getControl("jrx_entryentity1");
            BigDecimal escorevalue = ent.getSum("jrx_escorevalue");
            BigDecimal jrxDecimalfield = ent.getSum("jrx_decimalfield");
            // Weighted total = 0.34 × sum(jrx_escorevalue) + 0.66 × sum(jrx_decimalfield) +
            // sum(jrx_mark). For example, with both entry sums at 90 and the legal mark at 10:
            // 30.6 + 59.4 + 10 = 100.
            escorevalue = escorevalue.multiply(new BigDecimal("0.34"));
            jrxDecimalfield = jrxDecimalfield.multiply(new BigDecimal("0.66"));

            EntryGrid jrxLawassessment = this.getView().getControl("jrx_lawassessment");
            BigDecimal jrxMark =  jrxLawassessment.getSum("jrx_mark");

            BigDecimal add = escorevalue.add(jrxDecimalfield).add(jrxMark);

            this.getModel().setValue("jrx_overallrating", add);


            // compareTo(...) != -1 means "greater than or equal". For example, a total of 85 fails
            // the 90 test, passes the 80 test and is graded "良好". A total of 59.9 falls through to
            // classification D.
            if(add.compareTo(new BigDecimal(90))!=-1){
                this.getModel().setValue("jrx_supclassification", "C");
                this.getModel().setValue("jrx_grade", "优秀");
            }else if(add.compareTo(new BigDecimal(80))!=-1){
                this.getModel().setValue("jrx_supclassification", "C");
                this.getModel().setValue("jrx_grade", "良好");
            }else if(add.compareTo(new BigDecimal(60))!=-1){
                this.getModel().setValue("jrx_supclassification", "C");
                this.getModel().setValue("jrx_grade", "达标");
            }else {
                this.getModel().setValue("jrx_supclassification", "D");
                this.getModel().setValue("jrx_grade", "不达标");
            }

        }

    }

    /**
     * With condition false, all three score fields become optional whatever the parameters say.
     * With true, each becomes mandatory only if its own parameter matches its name. Both the edit
     * control and its DecimalProp are updated.
     */
    public void flow(boolean condition) {//根据流程参数设置评分字段及属性是否必填
        String mark = (String) this.getView().getFormShowParameter().getCustomParam("mark");
        if( !StringUtils.isEmpty(mark) && "mark".equals(mark)&&condition){
            DecimalEdit escorevalue = (DecimalEdit) this.getView().getControl("jrx_escorevalue");
            escorevalue.setMustInput(true);
            DecimalProp esc = (DecimalProp)escorevalue.getProperty();
            esc.setMustInput(true);
        }else{
            DecimalEdit escorevalue = (DecimalEdit) this.getView().getControl("jrx_escorevalue");
            escorevalue.setMustInput(false);
            DecimalProp esc = (DecimalProp)escorevalue.getProperty();
            esc.setMustInput(false);
        }
        String purchase = (String)this.getView().getFormShowParameter().getCustomParam("purchase");
        DecimalEdit jrxDecimalfield = (DecimalEdit) this.getView().getControl("jrx_decimalfield");
        DecimalProp property = (DecimalProp)jrxDecimalfield.getProperty();
        if(!StringUtils.isEmpty(purchase) && "purchase".equals(purchase)&&condition){
            jrxDecimalfield.setMustInput(true);
            property.setMustInput(true);
        }else{
            jrxDecimalfield.setMustInput(false);
            property.setMustInput(false);
        }

        String lawassessment = (String)this.getView().getFormShowParameter().getCustomParam("lawassessment");
        DecimalEdit jrxMark = (DecimalEdit) this.getView().getControl("jrx_mark");
        DecimalProp property1 = (DecimalProp)jrxMark.getProperty();
        if(!StringUtils.isEmpty(lawassessment) && "lawassessment".equals(lawassessment)&&condition){
            jrxMark.setMustInput(true);
            property1.setMustInput(true);
        }else{
            jrxMark.setMustInput(false);
            property1.setMustInput(false);
        }

    }



    /**
     * Clamps one cell against its row maximum. For example, with a maximum of 15, an entry of 18
     * is reset to 15 and an entry of -2 is reset to 0. If the maximum is null, only the negative
     * check applies.
     */
    private void score(String jrxEscore, String jrxEscorevalue, int row) {
        BigDecimal escore = (BigDecimal) this.getModel().getValue(jrxEscore, row);
        BigDecimal escorevalue = (BigDecimal) this.getModel().getValue(jrxEscorevalue, row);

        // The over-maximum test runs first. A negative value never trips it while the maximum is
        // non-negative, so it reaches the zero check instead.
        if(escore!=null && escorevalue !=null&&escore.compareTo(escorevalue)==-1){
            this.getView().showErrorNotification("得分值不允许超过评分值！");
            // Writing the corrected value back fires propertyChanged again. On that pass the value
            // is within range, so score changes nothing further.
            this.getModel().setValue(jrxEscorevalue,escore,row);
        }
        else if(escorevalue!=null&&escorevalue.compareTo(new BigDecimal(BigInteger.ZERO))==-1){
            this.getView().showErrorNotification("得分值不允许为负数！");
            this.getModel().setValue(jrxEscorevalue,0,row);
        }
    }

    @Override
    public void registerListener(EventObject e) {//合同F7监听
        super.registerListener(e);
        BasedataEdit contract = (BasedataEdit)this.getControl("jrx_contract");
        // The contract picker opens only after a supplier is chosen. Otherwise it shows a tip and
        // cancels the selection.
        contract.addBeforeF7SelectListener(b -> {
            DynamicObject supplierfield = (DynamicObject)this.getModel().getValue("jrx_supplierfield");
            if (supplierfield!=null){
                // Contracts are limited to those whose jrx_oppositentry.jrx_itemclassfield.id
                // matches the chosen supplier's id, whose jrx_csort number is "02", and whose
                // jrx_isgenevaluation is false.
                QFilter qFilter = new QFilter("jrx_oppositentry.jrx_itemclassfield.id","=",supplierfield.getString("id"));
                qFilter.and(new QFilter("jrx_csort.number","=","02"));
                qFilter.and("jrx_isgenevaluation", "=",false);
                ((ListShowParameter)b.getFormShowParameter()).getListFilterParameter().setFilter(qFilter);
            }else {
                this.getView().showTipNotification("请先选择供应商");
                b.setCancel(true);
            }
        });
    }

    /**
     * A new empty map is returned on every call, so nothing stored in it persists between calls.
     */
    public Map<String, String> getPageValueMap() {//存放值
        return new HashMap<> ();
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate source = (FormOperate) e.getSource();
        String key= source.getOperateKey();

        // The row for download and preview is the current row of the attachment grid. It is read
        // before the operation key is checked, even for save.
        int row  = this.getModel().getEntryCurrentRowIndex("jrx_supenterpriseatt");
        if ("download".equals(key)){
            String value = (String)this.getModel().getValue("jrx_atturl", row);
            // Download passes the stored jrx_atturl straight to the view.
            this.getView().download(value);
        }else if ("getview".equals(key)){
            String attid = (String)this.getModel().getValue("jrx_attid", row);
            openAtt(attid);

        }else if ("save".equals(key)){
            // Score fields are made mandatory according to the form parameters just before a save
            // runs. afterDoOperation relaxes them again once the save succeeds.
            flow(true);
        }
    }




    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();


        // This runs only for save or submit, and only when the operation result reports success.
        if ("save".equals(key)|| "submit".equals(key)){
            if(e.getOperationResult().isSuccess()){
               // The view is refreshed first, then the mandatory flags on all three score fields
               // are cleared.
               this.getView().updateView();
               flow(false);
            }
        }

    }


    private void openAtt(String attId) {
            //判断当前附件是否为空，如果为空提示对话框，如果不为空打开跳转页面
            if(attId !=null){
                //附件下载路径
                String domainUrl = UrlService.getDomainContextUrl();
                // attId must be numeric text, because Long.parseLong below throws on anything
                // else. The download link carries the id and the attachmentpanel type value.
                String downloadUrl = domainUrl+"/attachment/download.do?id="+ attId +"&type="+ AttachmentType.attachmentpanel.getValue();

                DynamicObject attachobj = QueryServiceHelper.queryOne("bos_attachment","fattachmentname",new QFilter[]{
                        new QFilter("id","=",Long.parseLong(attId))
                });
                // If the bos_attachment record is missing, the user sees a retry message and
                // nothing opens.
                if (attachobj == null) {
                    getView().showMessage("附件异常,刷新后重试!");
                    return;
                }
                String fileName = attachobj.getString("fattachmentname");
                //组装附件链接获取附件预览路径
                StringBuilder urlBuilder = new StringBuilder(downloadUrl);
                urlBuilder.append("&wr_filename=");
                // The file name is appended unencoded to the download link, which is then encoded
                // as a whole below.
                urlBuilder.append(fileName);

                String fileUrl = urlBuilder.toString();
                String encode = null;
                try {
                    // The file service resolves the link to a real path, which is UTF-8
                    // URL-encoded because it becomes a single query parameter of the reader
                    // address.
                    encode = URLEncoder.encode(getFileServiceExt().getRealPath(fileUrl), "utf-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                //拼接在线预览服务地址
                String OFFICE_WEB_SERVER_URL="http://203.0.113.10:8080/web-reader";
                String path = OFFICE_WEB_SERVER_URL+"/reader?file="+encode;
                // The assembled reader URL, with the encoded file path as its file parameter, is
                // opened from the view.
                this.getView().openUrl(path);
            }else {
                getView().showMessage("附件异常,刷新后重试!");
            }
    }
    /**
     * Each call asks the factory for the default file service extension and returns it.
     */
    public FileServiceExt getFileServiceExt() {
        //获取当前文件服务的管理类
        return FileServiceExtFactory.getDefaultFileServiceExt();

    }
}
