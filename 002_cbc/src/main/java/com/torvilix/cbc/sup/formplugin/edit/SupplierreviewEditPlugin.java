/*
 * Form plugin for a supplier review bill. On a new bill it fills a nine-row scoring grid and
 * copies attachments from a "jrx_fixation" record into an attachment grid. After binding and on
 * field changes it switches the required flags on material nature, manufacturer, place of origin
 * and brand from the supplier category and material nature codes. Two lookups drive each other:
 * choosing a purchase request finds a sourcing bill whose request text contains its number, and
 * choosing a sourcing bill selects the first request it lists. Before operations it resolves the
 * company on save or submit, and downloads or previews the current attachment row.
 */
package com.torvilix.cbc.sup.formplugin.edit;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.fileservice.extension.FileServiceExt;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mservice.attachment.AttachmentType;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;

/**
 * Implements Consumer so the plugin itself can be registered as the sourcing field's view-detail
 * listener in registerListener; accept is the handler for that event.
 */
public class SupplierreviewEditPlugin extends AbstractFormPlugin implements Consumer<BeforeF7ViewDetailEvent> {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    /**
     * Re-applies the required flags once stored values are bound, so a reopened bill shows the
     * same required state as while editing. Nature is applied first and category second, so a
     * non-A category clears manufacturer, origin and brand even when nature is B.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String nature = (String) this.getModel().getValue("jrx_nature");
        nature(nature);
        String suppliercategory = (String) this.getModel().getValue("jrx_suppliercategory");
        category(suppliercategory);
    }

    /**
     * 新增数据时，获得当前用户
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs only for a new bill: copies the creator into the applicant field and then seeds the
        // criteria grid. Attachments are appended last, through getAtt.
        super.afterCreateNewData(e);
        DynamicObject user = (DynamicObject) this.getModel().getValue("creator");
        this.getModel().setValue("jrx_applicant", user);
        IDataModel model = this.getModel();
        // One buffer is reused for every multi-line text; setLength(0) empties it before each new
        // text. toString has already copied the earlier text into the field, so clearing the
        // buffer does not change values already written.
        StringBuffer sb = new StringBuffer();

        // Each block appends a row and writes to the index createNewEntryRow returns. The maximum
        // scores seeded are 10+5+5+5+5+10+20+20+20 = 100 across the nine rows.
        int createNewEntryRow = model.createNewEntryRow("jrx_entryentity");//1
        sb.append("资质");
        model.setValue("jrx_detail", sb.toString(),createNewEntryRow);
        sb.setLength(0);
        model.setValue("jrx_esrocriteriacontent", "资质",createNewEntryRow);
        sb.append("企业营业执照、组织机构代码证、税务登记证 （10分）\r\n");
        model.setValue("jrx_esrocriteris", sb.toString(),createNewEntryRow);
        model.setValue("jrx_escore", 10,createNewEntryRow);

        createNewEntryRow = model.createNewEntryRow("jrx_entryentity");//2
        sb.setLength(0);
        sb.append("社会知名度，信誉度");
        model.setValue("jrx_detail", sb.toString(),createNewEntryRow);
        model.setValue("jrx_esrocriteriacontent", "品牌",createNewEntryRow);
        sb.setLength(0);
        sb.append("a.全国知名品牌企业（或上市公司））   （5分）\r\n");
        sb.append("b.非a选项企业且连续存续三年及以上    （3分）\r\n");
        sb.append("c.非a选项企业且连续存续在三年以下    （1分）\r\n");
        model.setValue("jrx_esrocriteris", sb.toString(),createNewEntryRow);
        model.setValue("jrx_escore",5,createNewEntryRow);

        createNewEntryRow = model.createNewEntryRow("jrx_entryentity");//3
        model.setValue("jrx_detail","有无专门的售后服务机构",createNewEntryRow);
        sb.setLength(0);
        model.setValue("jrx_esrocriteriacontent", "品牌",createNewEntryRow);
        sb.append("a.在合同履行地设有专门的服务机构           （5分）\r\n");
        sb.append("b.在合同履行地省内设有专门的服务机构   （3分）\r\n");
        sb.append("c.无专门的售后服务机构\t\t\t   （0分）\r\n");
        model.setValue("jrx_esrocriteris", sb.toString(),createNewEntryRow);
        model.setValue("jrx_escore",5,createNewEntryRow);

        createNewEntryRow = model.createNewEntryRow("jrx_entryentity");//4
        model.setValue("jrx_detail","企业注册资金规模",createNewEntryRow);
        sb.setLength(0);
        model.setValue("jrx_esrocriteriacontent", "品牌",createNewEntryRow);
        sb.append("a.大于等于500万            \t\t（5分）\r\n");
        sb.append("b.小于500万大于等于100万  \t（4分）\r\n");
        sb.append("c.小于100万大于等于 50万  \t（3分）\r\n");
        sb.append("d.小于50万大于等于10万    \t（2分）\r\n");
        sb.append("e.小于 10万                 \t\t（1分）\r\n");
        model.setValue("jrx_esrocriteris", sb.toString(),createNewEntryRow);
        model.setValue("jrx_escore",5,createNewEntryRow);

        createNewEntryRow = model.createNewEntryRow("jrx_entryentity");//5
        model.setValue("jrx_detail","财务状况",createNewEntryRow);
        sb.setLength(0);
        model.setValue("jrx_esrocriteriacontent", "品牌",createNewEntryRow);
        sb.append("a.提供近三年财务报表，且近三年盈利     （5分）\r\n");
        sb.append("b.提供近三年财务报表，且近三年有亏损 （3分）\r\n");
        sb.append("c.未提供近三年财务报表     （0分）\r\n");
        model.setValue("jrx_esrocriteris", sb.toString(),createNewEntryRow);
        model.setValue("jrx_escore", 5, createNewEntryRow);

        createNewEntryRow = model.createNewEntryRow("jrx_entryentity");//6
        sb.setLength(0);
        sb.append("近三年具有相同或类似供货产品或服务，包括供货合同、中标通知书、验收证明等");
        model.setValue("jrx_detail", sb.toString(),createNewEntryRow);
        model.setValue("jrx_esrocriteriacontent", "相关业绩",createNewEntryRow);
        sb.setLength(0);
        sb.append("a.提供相关业绩3份及以上\t\t（10分）\r\n")
                .append("b.提供相关业绩1-2份\t\t\t（5分）\r\n")
                .append("c.无相关业绩                                   （0分）\r\n");
        model.setValue("jrx_esrocriteris", sb.toString(),createNewEntryRow);
        model.setValue("jrx_escore", 10, createNewEntryRow);


        createNewEntryRow = model.createNewEntryRow("jrx_entryentity");//7
        model.setValue("jrx_esrocriteriacontent","供货质量",createNewEntryRow);
        sb.setLength(0);
        sb.append("制造商（A）\r\n");
        sb.append("\r\n");
        sb.append("\r\n");
        sb.append("代理商（B）\r\n");
        model.setValue("jrx_detail", sb.toString(),createNewEntryRow);
        sb.setLength(0);
        sb.append("1（A与B二选一进行评分）\r\n");
        sb.append("a.提供有效的ISO9001、CMMI或其他项目相关认证证书，且提供相同或类似项目经验合格证明文件（20分）\r\n");
        sb.append("b.提供有效的ISO9001、CMMI或其他项目相关认证证书，或提供相同或类似项目经验合格证明文件（15分）\r\n");
        sb.append("c.无以上材料但提供了供货产品的省级及以上主管部门的荣誉证书（10分）\r\n");
        sb.append("\r\n");
        sb.append("\r\n");
        sb.append("2.（A与B二选一进行评分）\r\n");
        sb.append("a.中国地区、省级或行业总代理（20分）\r\n");
        sb.append("b.地区级或项目代理授权（15分）\r\n");
        sb.append("c.无代理授权    （0分）\r\n");
        model.setValue("jrx_esrocriteris", sb.toString(),createNewEntryRow);
        model.setValue("jrx_escore", 20, createNewEntryRow);

        // The criteria text for row eight is built before its row exists. Only the buffer contents
        // matter, so building the text ahead of createNewEntryRow is harmless.
        sb.setLength(0);
        sb.append("a以市场零售价格（公开价格）的八折以下供货（20分）\r\n");
        sb.append("b以市场零售价格（公开价格）以下至八折（含）供货。（15分）\r\n");
        sb.append("C以市场零售价格（公开价格）供货。（5分）\r\n");

        createNewEntryRow = model.createNewEntryRow("jrx_entryentity");//8
        model.setValue("jrx_esrocriteriacontent","价格方面",createNewEntryRow);
        model.setValue("jrx_detail","价格合理性",createNewEntryRow);
        model.setValue("jrx_esrocriteris", sb.toString(),createNewEntryRow);
        model.setValue("jrx_escore", 20, createNewEntryRow);

        sb.setLength(0);
        sb.append("a 90天及以上。（20分）\r\n");
        sb.append("b 60天及以上。（15分）\r\n");
        sb.append("c 30天及以上。（10分）\r\n");

        createNewEntryRow = model.createNewEntryRow("jrx_entryentity");//9
        model.setValue("jrx_esrocriteriacontent","账期",createNewEntryRow);
        model.setValue("jrx_detail","账期时间",createNewEntryRow);
        model.setValue("jrx_esrocriteris", sb.toString(),createNewEntryRow);
        model.setValue("jrx_escore", 20, createNewEntryRow);
        // Runs after the criteria rows are created, so the attachment grid is filled last for a
        // new bill.
        getAtt();
    }

    /**
     * queryOne with no filter returns a single "jrx_fixation" record, and no filter or ordering
     * decides which one. The attachments in that record's "attachmentpanel" are then copied one
     * row each into "jrx_enterpriseatt".
     */
    private void getAtt() {
        DynamicObject query = QueryServiceHelper.queryOne("jrx_fixation", "id", null);
        if(query!=null){
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("jrx_fixation",query.get("id"), "attachmentpanel");
            // A null or empty attachment list adds no rows, and a missing fixation record adds
            // none either.
            if(attachments!=null&&attachments.size()>0){
                for (Map<String, Object> map : attachments) {
                    int row = this.getModel().createNewEntryRow("jrx_enterpriseatt");
                    this.getModel().setValue("jrx_attname",map.get("name"),row);
                    // attPkId is stored as the row's attachment id; openAtt later reads it back as
                    // a String and parses it with Long.parseLong.
                    this.getModel().setValue("jrx_attid",map.get("attPkId"),row);
                    this.getModel().setValue("jrx_atturl",map.get("url"),row);
                }
            }
        }
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
    }

    /**
     * Fills "jrx_company" with the nearest organization, walking upward, whose orgpattern id is
     * "1" (the code's comment calls this a company), starting from the bill's own org. It is
     * called from beforeDoOperation on save and submit.
     */
    private void company() {
        DynamicObject org1 = (DynamicObject) this.getModel().getValue("org");
        if(org1!=null){
            Long key = (Long) org1.getPkValue();

            // If the bill's org already has pattern "1", it is used directly and no lookup runs.
            if (!org1.getDynamicObject("orgpattern").getString("id").equals("1")) {
                // 逐级向上查找，直到找到形态为公司的组织
                for(int i = 0; i < 10; ++i) {
                    List<Long> orgIds = new ArrayList();
                    orgIds.add(key);
                    IOrgService orgService = ServiceFactory.getService(IOrgService.class);
                    // Asks the org service for the direct parent within organization view "01".
                    // The result maps each requested id to its parent id.
                    Map<Long,Long> orgParentMap = orgService.getDirectSuperiorOrg("01", orgIds);
                    // The parent id is written into the field and then read back with getValue,
                    // which is how the loop gets the parent as a full object whose orgpattern it
                    // can check. A missing parent leaves the field null and ends the walk.
                    this.getModel().setValue("jrx_company", orgParentMap.get(key));
                    this.getView().updateView();
                    DynamicObject com1 = (DynamicObject)this.getModel().getValue("jrx_company");
                    if (com1 == null) {
                        break;
                    }
                    if (com1.getDynamicObject("orgpattern").getString("id").equals("1")) {
                        this.getModel().setValue("jrx_company", com1);
                        break;
                    }

                    key = (Long)com1.getPkValue();
                }
            } else {
                this.getModel().setValue("jrx_company", org1);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit purreqbillgdzc = (BasedataEdit) this.getControl("jrx_purreqbillgdzc");
        // After a purchase request is picked, the "jrx_purfindsourcebill" record whose
        // "jrx_purreq" text contains that request's number becomes the sourcing process; if none
        // is found, the field is cleared. The match is a substring test, so a number like "PR1"
        // also matches a text holding "PR10". If the request-type field holds neither of the two
        // codes, nothing changes.
        purreqbillgdzc.addAfterF7SelectListener( event -> {
            DynamicObject purreqbill = (DynamicObject) this.getModel().getValue("jrx_purreqbillgdzc");
            Object type = this.getModel().getValue("jrx_purreqbilltypefield");
            if(purreqbill!=null&&"jrx_purreqbillf7".equals(type)){
                QFilter filter = new QFilter("jrx_purreq", "like", "%"+purreqbill.getString("billno")+"%");
                DynamicObject purfindsourcebill = QueryServiceHelper.queryOne("jrx_purfindsourcebill", "id", filter.toArray());
                if(purfindsourcebill!=null){
                    this.getModel().setValue("jrx_sourcingprocess",purfindsourcebill.get("id"));
                }else{
                    this.getModel().setValue("jrx_sourcingprocess",null);
                }
            }
            else if(purreqbill!=null&&"jrx_assetpurreqbillf7".equals(type)){
                // Asset purchase requests keep their number in "jrx_billno" rather than "billno",
                // so the filter reads that field.
                QFilter filter = new QFilter("jrx_purreq", "like", "%"+purreqbill.getString("jrx_billno")+"%");
                DynamicObject purfindsourcebill = QueryServiceHelper.queryOne("jrx_purfindsourcebill", "id", filter.toArray());
                if(purfindsourcebill!=null){
                    this.getModel().setValue("jrx_sourcingprocess",purfindsourcebill.get("id"));
                }else{
                    this.getModel().setValue("jrx_sourcingprocess",null);
                }
            }
        });
        BasedataEdit sourcingprocess = (BasedataEdit) this.getView().getControl("jrx_sourcingprocess");
        // Registers this plugin so accept replaces the default detail view for the sourcing field.
        sourcingprocess.addBeforeF7ViewDetailListener(this);
        // After a sourcing bill is picked, its purchase type decides which request entity to use.
        // A or B selects the ordinary purchase request type, and C selects the asset one; any
        // other type leaves both fields unchanged. Only the first comma-separated number is used:
        // for "PR001,PR002" the lookup is for PR001.
        sourcingprocess.addAfterF7SelectListener( event -> {
            DynamicObject sourcing = (DynamicObject) this.getModel().getValue("jrx_sourcingprocess");
            if(sourcing==null)return;
            String purreq = sourcing.getString("jrx_purreq");
            if("A".equals(sourcing.get("jrx_purtype"))||"B".equals(sourcing.get("jrx_purtype"))){
                // The request-type field is set before the request itself, so the pair stays
                // consistent for the request lookup listener above.
                this.getModel().setValue("jrx_purreqbilltypefield", "jrx_purreqbillf7");
                String[] split = purreq.split(",");
                String[] ss = split;
                if(split.length!=0){
                    String sp = ss[0];
                    QFilter filter=new QFilter("billno","=",sp);
                    DynamicObject purreqbillf7 = QueryServiceHelper.queryOne("jrx_purreqbillf7", "id", filter.toArray());
                    if(purreqbillf7!=null){
                        this.getModel().setValue("jrx_purreqbillgdzc",purreqbillf7.get("id"));
                    }
                }
            }else if("C".equals(sourcing.get("jrx_purtype"))){
                this.getModel().setValue("jrx_purreqbilltypefield", "jrx_assetpurreqbillf7");
                String[] split = purreq.split(",");
                String[] ss = split;
                if(split.length!=0){
                    String sp = ss[0];
                    QFilter filter=new QFilter("jrx_billno","=",sp);
                    DynamicObject assetpurreqbillf7 = QueryServiceHelper.queryOne("jrx_assetpurreqbillf7", "id", filter.toArray());
                    if(assetpurreqbillf7!=null){
                        this.getModel().setValue("jrx_purreqbillgdzc",assetpurreqbillf7.get("id"));
                    }
                }
            }
        });
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Puts the model's criteria collection onto the data entity under "jrx_entryentity" before
        // the operation proceeds.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("jrx_entryentity");
        dataEntity.set("jrx_entryentity",entryEntity);
        // Both "download" and "getview" act on whichever attachment row is current, so the user
        // must select a row first.
        int row = this.getModel().getEntryCurrentRowIndex("jrx_enterpriseatt");
        FormOperate source = (FormOperate) e.getSource();
        String key = source.getOperateKey();
        // Company resolution runs here, before the save or submit operation continues, so the
        // resolved company is part of the data being saved.
        if(key.equals("save")||key.equals("submit")){
            company();
        }else if("download".equals(key)){
            String value = (String) this.getModel().getValue("jrx_atturl",row);
            this.getView().download(value);
        }else if("getview".equals(key)){
            String attid = (String) this.getModel().getValue("jrx_attid",row);
            openAtt(attid);
        }
    }

    /**
     * Builds the platform download link for the attachment and appends the stored file name as
     * "wr_filename". It maps the link through the file service's getRealPath, URL-encodes it, and
     * opens it in an external reader page. A null id or a missing "bos_attachment" record only
     * shows a message to refresh and retry.
     */
    private void openAtt(String attId){
        if(attId!=null){
            String domainUrl = UrlService.getDomainContextUrl();
            String downloadUrl = domainUrl + "/attachment/download.do?id=" +attId+ "&type=" + AttachmentType.attachmentpanel.getValue();
            DynamicObject attachobj = QueryServiceHelper.queryOne("bos_attachment", "fattachmentname", new QFilter[]{new QFilter("id", "=", Long.parseLong(attId))});
            if(attachobj==null){
                this.getView().showMessage("附件异常,刷新后重试!");
                return;
            }
            String fileName = attachobj.getString("fattachmentname");
            StringBuilder urlBuilder = new StringBuilder(downloadUrl);
            urlBuilder.append("&wr_filename=");
            urlBuilder.append(fileName);
            String URL = urlBuilder.toString();
            String encode = null;
            try {
                // UTF-8 is a charset every Java platform is required to support, so the catch
                // branch is not reached in practice.
                encode = URLEncoder.encode(this.getFileServiceExt().getRealPath(URL), "utf-8");
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
            String path = "http://203.0.113.10:8080/web-reader/reader?file=" + encode;
            this.getView().openUrl(path);
        }else{
            this.getView().showMessage("附件异常,刷新后重试!");
        }
    }

    /**
     * 获取文件服务扩展类
     * */
    public FileServiceExt getFileServiceExt() {
        // Returns the platform's default file-service extension; openAtt uses it to turn the built
        // download link into the real file path.
        return FileServiceExtFactory.getDefaultFileServiceExt();
    }

    /**
     * Row-level changes are handled once per entry in the change set, using that entry's row
     * index. Header-level changes to category and nature are handled once, after the loop.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        this.getView();
        this.getPageCache();
        ChangeData[] valueSet = e.getChangeSet();
        for(int i = 0; i < valueSet.length; i++) {
            int rowIndex = valueSet[i].getRowIndex();
            if ("jrx_supplyscope".equals(name)) {
                DynamicObject supplyscope = (DynamicObject) this.getModel().getValue("jrx_supplyscope");
                if(supplyscope!=null){
                    // Copies the chosen supply scope's "jrx_thissupplyofscope" value into the
                    // bill's own field. An empty selection leaves the earlier value in place.
                    this.getModel().setValue("jrx_thissupplyscope", supplyscope.get("jrx_thissupplyofscope"));
                }
            }
            else if(("jrx_esrocriteria").equals(name)){
                // Choosing a criteria record replaces that row's content and maximum score with
                // the record's name and "jrx_score", overwriting any seeded values.
                DynamicObject esrocriteria = (DynamicObject) this.getModel().getValue("jrx_esrocriteria", rowIndex);
                if(esrocriteria!=null){
                    this.getModel().setValue("jrx_esrocriteriacontent", esrocriteria.get("name"), rowIndex);
                    this.getModel().setValue("jrx_escore", esrocriteria.get("jrx_score"), rowIndex);
                }
            }
            else if("jrx_escorevalue".equals(name)){
                score(rowIndex);
            }
        }
        if("jrx_suppliercategory".equals(name)){
            String suppliercategory = (String) this.getModel().getValue("jrx_suppliercategory");
            category(suppliercategory);
        }

        if("jrx_nature".equals(name)){
            String nature = (String) this.getModel().getValue("jrx_nature");
            nature(nature);
        }
    }

    /**
     * Caps the entered score at the row's maximum score. Example: maximum 5, entered 7. compareTo
     * returns -1, so an error notification appears and the value is reset to 5. That reset fires
     * propertyChanged again, but 5 compared with 5 gives 0, so the cycle stops. A score equal to
     * the maximum is accepted, and the check is skipped if either value is empty.
     */
    private void score(int row) {
        BigDecimal escore = (BigDecimal) this.getModel().getValue("jrx_escore",row);
        BigDecimal escorevalue = (BigDecimal) this.getModel().getValue("jrx_escorevalue",row);
        if(escore!=null&&escorevalue!=null){
            if (escore.compareTo(escorevalue) == -1){
                this.getView().showErrorNotification("得分值不允许超过评分值！");
                this.getModel().setValue("jrx_escorevalue",escore,row);
            }
        }
    }

    /**
     * 供应商类别为A时物料性质必录，否则物料性质、生产厂家、产地、品牌非必录
     * */
    private void category(String suppliercategory) {
        // An empty category leaves every flag as it was. With category A only nature is forced to
        // required, and manufacturer, origin and brand keep whatever nature() last set.
        if(!StringUtils.isEmpty(suppliercategory)){
            if ("A".equals(suppliercategory)) {
                // Each flag is set on both the edit control and its field property, so the two
                // always agree.
                ComboEdit nature = (ComboEdit) this.getView().getControl("jrx_nature");
                nature.setMustInput(true);
                ComboProp na=(ComboProp)nature.getProperty();
                na.setMustInput(true);
            } else {
                ComboEdit nature = (ComboEdit) this.getView().getControl("jrx_nature");
                nature.setMustInput(false);
                ComboProp na=(ComboProp)nature.getProperty();
                na.setMustInput(false);

                TextEdit manufacturer = (TextEdit) this.getView().getControl("jrx_manufacturer");
                manufacturer.setMustInput(false);
                TextProp ma=(TextProp)manufacturer.getProperty();
                ma.setMustInput(false);

                TextEdit placeoforigin = (TextEdit) this.getView().getControl("jrx_placeoforigin");
                placeoforigin.setMustInput(false);
                TextProp pl=(TextProp)placeoforigin.getProperty();
                pl.setMustInput(false);

                TextEdit brand = (TextEdit) this.getView().getControl("jrx_brand");
                brand.setMustInput(false);
                TextProp br=(TextProp)brand.getProperty();
                br.setMustInput(false);
            }
        }
    }

    /**
     * 物料性质为B时生产厂家、产地、品牌必录，否则非必录；为空时不处理
     * */
    private void nature(String nature) {
        if(!StringUtils.isEmpty(nature)){
            // The codes are compared as exact strings. When the category later changes to a non-A
            // value, category() clears these three flags even while nature is still B. They become
            // required again only on a new nature change to B.
            if ("B".equals(nature)) {
                TextEdit manufacturer = (TextEdit) this.getView().getControl("jrx_manufacturer");
                manufacturer.setMustInput(true);
                TextProp ma=(TextProp)manufacturer.getProperty();
                ma.setMustInput(true);

                TextEdit placeoforigin = (TextEdit) this.getView().getControl("jrx_placeoforigin");
                placeoforigin.setMustInput(true);
                TextProp pl=(TextProp)placeoforigin.getProperty();
                pl.setMustInput(true);

                TextEdit brand = (TextEdit) this.getView().getControl("jrx_brand");
                brand.setMustInput(true);
                TextProp br=(TextProp)brand.getProperty();
                br.setMustInput(true);
            }else{
                TextEdit manufacturer = (TextEdit) this.getView().getControl("jrx_manufacturer");
                manufacturer.setMustInput(false);
                TextProp ma=(TextProp)manufacturer.getProperty();
                ma.setMustInput(false);

                TextEdit placeoforigin = (TextEdit) this.getView().getControl("jrx_placeoforigin");
                placeoforigin.setMustInput(false);
                TextProp pl=(TextProp)placeoforigin.getProperty();
                pl.setMustInput(false);

                TextEdit brand = (TextEdit) this.getView().getControl("jrx_brand");
                brand.setMustInput(false);
                TextProp br=(TextProp)brand.getProperty();
                br.setMustInput(false);
            }
        }
    }

    /**
     * Handles the view-detail request for the sourcing field. It cancels the default view and
     * instead opens the linked "jrx_purfindsourcebill" bill in a modal window in view-only status.
     */
    @Override
    public void accept(BeforeF7ViewDetailEvent t) {
        BasedataEdit source = (BasedataEdit) t.getSource();
        String fieldKey = source.getFieldKey();
        if ("jrx_sourcingprocess".equals(fieldKey)) {
            // The cancel happens before the null check, so an empty sourcing field opens nothing
            // at all.
            t.setCancel(true);
            DynamicObject sourcingprocess = (DynamicObject) this.getModel().getValue("jrx_sourcingprocess");
            if(sourcingprocess!=null){
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId("jrx_purfindsourcebill");
                showParameter.setPkId(sourcingprocess.getPkValue());
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(showParameter);
            }
        }
    }
}
