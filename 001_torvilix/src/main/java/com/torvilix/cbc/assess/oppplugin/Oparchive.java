/*
 * Archives audited customer assessments into evaluation archive records when the "archive"
 * operation runs. The property-preparation hook lists the fields that the later copying reads.
 * Before the transaction, each assessment with status C gets a batch key made from its year date
 * and count. The code then loads the jrx_cre_eval archive with that key, or creates one. One entry
 * row per assessment is appended, holding header values, scoring sub-rows and copies of its report
 * attachments. attToAttachmentFile builds and saves those attachment records before linking them.
 * A failed archive save throws and ends the operation with the save message.
 */
package com.torvilix.cbc.assess.oppplugin;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class Oparchive extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Only listed keys are loaded onto the operation's data entities, so any field read below,
        // including entry and sub-entry fields, must appear here or its value is not available.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("billno");
        fieldKeys.add("billstatus");
        fieldKeys.add("jrx_assessdate");
        fieldKeys.add("jrx_customername");
        fieldKeys.add("jrx_regcapitals");
        fieldKeys.add("jrx_basedatapropfield1");
        fieldKeys.add("jrx_assessdate");
        fieldKeys.add("org");
        fieldKeys.add("jrx_evaluator");
        fieldKeys.add("jrx_remarks");
        fieldKeys.add("jrx_basedatapropfield2");
        fieldKeys.add("jrx_cooperationhistory");
        fieldKeys.add("jrx_bgyear");
        fieldKeys.add("jrx_integerfield");
        fieldKeys.add("jrx_assessentry");
        fieldKeys.add("jrx_resultscore");
        fieldKeys.add("jrx_resultlevel");
        fieldKeys.add("jrx_assesser");
        fieldKeys.add("jrx_inforeport");
        fieldKeys.add("creator");
        fieldKeys.add("createtime");
        fieldKeys.add("modifier");
        fieldKeys.add("modifytime");
        fieldKeys.add("auditor");
        fieldKeys.add("auditdate");
        fieldKeys.add("creator");
        fieldKeys.add("createtime");
        fieldKeys.add("modifier");
        fieldKeys.add("modifytime");
        fieldKeys.add("auditor");
        fieldKeys.add("auditdate");
        fieldKeys.add("jrx_text");
        fieldKeys.add("jrx_name");
        fieldKeys.add("jrx_entryscore");
        fieldKeys.add("jrx_standard");
        fieldKeys.add("jrx_scoreway");
        fieldKeys.add("jrx_assessorg");
        fieldKeys.add("jrx_getscore");
        fieldKeys.add("jrx_billnoassess");
        fieldKeys.add("jrx_statusasses");
        fieldKeys.add("jrx_entryentryline");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

    }

    /**
     * Returns true for any Number instance, or for a String that Double.parseDouble accepts ("1e3"
     * gives true, "abc" gives false). Every other type, including null, gives false.
     */
    public boolean isNumber(Object obj) {
        if (obj instanceof java.lang.Number) {
            return true;
        } else if (obj instanceof String) {
            try {
                Double.parseDouble((String) obj);
                return true;
            } catch (Exception ex) {
                return false;
            }
        }
        return false;
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e){

        super.beforeExecuteOperationTransaction(e);
        String key = e.getOperationKey();
        DynamicObject[] datas=e.getDataEntities();
        // Other operation keys pass through without any archiving.
        if("archive".equals(key)){

            for (DynamicObject data:datas){
                Object billstatus=data.get("billstatus");
                // Only bills in status C are archived; bills in any other status are skipped
                // without error.
                if("C".equals(billstatus)){
                    DynamicObject assess=data;
                    // The bill is reloaded by id only to supply the key for the attachment lookups
                    // below.
                    DynamicObject model=BusinessDataServiceHelper.loadSingle(assess.get("id"),"jrx_customerassess");
                    Date bgdate=assess.getDate("jrx_bgyear");
                    // A missing year date leaves bgyear null, and the check below then skips the
                    // bill.
                    String bgyear=bgdate==null?null:bgdate.toString();
                    Object integerfield=assess.get("jrx_integerfield");
                    // Both the year date and the count are needed to build the batch key; if
                    // either is missing, nothing is archived for this bill.
                    if(bgyear!=null&&!"".equals(bgyear)&&integerfield!=null){
                        // Takes the first four characters of the date's text and the count, placed
                        // around the year and count markers; date text starting "YYYY-" with count
                        // 2 gives "YYYY年2次".
                        String batch=bgyear.substring(0,4)+"年"+integerfield.toString()+"次";
                        // Looks up existing archives whose jrx_assesscounts equals the batch key;
                        // only the first match found is used.
                        DynamicObject[] archivesarray=BusinessDataServiceHelper.load("jrx_cre_eval",
                                "id,jrx_billnoassess,jrx_statusasses," +
                                        "jrx_customername,jrx_regcapitals,jrx_basedatapropfield1,jrx_datefield," +
                                        "jrx_orgassess,jrx_evaluator,jrx_remarks,jrx_basedatapropfield2,jrx_cooperationhistory," +
                                        "jrx_resultscore,jrx_resultlevel,jrx_assesser," +
                                        "jrx_creator,jrx_createtime,jrx_modified,jrx_modifiedtime,jrx_audited,jrx_auditedtime," +
                                        "jrx_inforeport," +
                                        "jrx_subentryentity,jrx_text,jrx_name,jrx_entryscore,jrx_standard,jrx_scoreway,jrx_assessorg,jrx_getscore," +
                                        "jrx_entryentryline",
                                new QFilter[]{
                                        new QFilter("jrx_assesscounts", "=", batch)
                                });
                        // Starts a blank archive, which is kept only when no archive exists for
                        // this batch.
                        DynamicObject archives=BusinessDataServiceHelper.newDynamicObject("jrx_cre_eval");
                        if(archivesarray.length!=0){
                            archives= archivesarray[0];
                            DynamicObjectCollection entryentity_assess= archives.getDynamicObjectCollection("entryentity");
                            // The scan compares each existing row's bill number with this bill's,
                            // so the same bill is never archived twice in one batch.
                            int flag = 0;//默认无重复数据
                            for(DynamicObject t:entryentity_assess){
                                Object object=t.get("jrx_billnoassess");
                                if(object.equals(assess.get("billno"))){
                                    flag=1;//存在重复数据
                                    break;
                                }
                            }
                            // A duplicate skips the bill entirely, with no save and no attachment
                            // copying.
                            if(flag == 1){
                                continue;
                            }
                            DynamicObject addNew = entryentity_assess.addNew();
                            addNew.set("jrx_billnoassess", assess.get("billno"));
                            // The status column is always given the fixed audited label rather
                            // than being copied from the bill.
                            addNew.set("jrx_statusasses", "已审核");
                            // Dotted keys read properties of referenced base data objects, so the
                            // customer's name and credit code are stored as plain values on the
                            // row.
                            addNew.set("jrx_customername",assess.get("jrx_customername.name"));
                            addNew.set("jrx_regcapitals",assess.get("jrx_regcapitals"));
                            addNew.set("jrx_basedatapropfield1",assess.get("jrx_customername.societycreditcode"));
                            addNew.set("jrx_datefield",assess.getDate("jrx_assessdate"));
                            addNew.set("jrx_orgassess",assess.get("org.name"));
                            addNew.set("jrx_evaluator",assess.get("jrx_evaluator.name") );
                            addNew.set("jrx_remarks",assess.get("jrx_remarks"));
                            String markettype="";
                            // String.valueOf turns a null market type into "null", which matches
                            // no case, so the column is left as an empty string; any other
                            // unmatched code does the same.
                            switch (String.valueOf(assess.get("jrx_customername.jrx_markettype"))){
                                case "A":
                                    markettype="国内其他市场";
                                    break;
                                case "B":
                                    markettype="中车股份内部企业";
                                    break;
                                case "C":
                                    markettype="中车集团所属企业";
                                    break;
                                case "D":
                                    markettype="合营及联营企业";
                                    break;
                                case "in":
                                    markettype="集团内";
                                    break;
                                case "out":
                                    markettype="集团外";
                                    break;
                            }
                            addNew.set("jrx_basedatapropfield2",markettype);
                            addNew.set("jrx_cooperationhistory",assess.get("jrx_cooperationhistory"));
                            addNew.set("jrx_resultscore",assess.get("jrx_resultscore"));
                            addNew.set("jrx_resultlevel",assess.get("jrx_resultlevel"));
                            addNew.set("jrx_assesser",assess.get("jrx_assesser"));
                            addNew.set("jrx_creator",assess.get("creator.name"));
                            addNew.set("jrx_createtime",assess.getDate("createtime"));
                            addNew.set("jrx_modified",assess.get("modifier.name"));
                            addNew.set("jrx_modifiedtime",assess.getDate("modifytime"));
                            addNew.set("jrx_audited",assess.get("auditor.name"));
                            addNew.set("jrx_auditedtime",assess.getDate("auditdate"));
                            // The size is read after addNew, so the new row is counted; with two
                            // existing rows the appended row gets line number 3.
                            int size=entryentity_assess.size();
                            addNew.set("jrx_entryentryline",size);
                            // Each scoring row of the bill becomes one sub-row of the new archive
                            // row, and the assessing organization is stored by name.
                            DynamicObjectCollection sub=addNew.getDynamicObjectCollection("jrx_subentryentity");
                            DynamicObjectCollection jrx_assessentryCollection=assess.getDynamicObjectCollection("jrx_assessentry");
                            for (DynamicObject add:jrx_assessentryCollection){
                                DynamicObject addNew_sub=sub.addNew();
                                addNew_sub.set("jrx_text",add.get("jrx_text"));
                                addNew_sub.set("jrx_name",add.get("jrx_name"));
                                addNew_sub.set("jrx_entryscore",add.get("jrx_entryscore"));
                                addNew_sub.set("jrx_standard",add.get("jrx_standard"));
                                addNew_sub.set("jrx_scoreway",add.get("jrx_scoreway"));
                                addNew_sub.set("jrx_assessorg",add.get("jrx_assessorg.name"));
                                addNew_sub.set("jrx_getscore",add.get("jrx_getscore"));
                            }
                            // Reads the attachments held in the source bill's jrx_inforeport panel
                            // and copies them as new attachment records linked to the archive row.
                            List<Map<String, Object>> attachments= AttachmentServiceHelper.getAttachments("jrx_customerassess", model.get("id"), "jrx_inforeport");
                            DynamicObjectCollection attCollection=addNew.getDynamicObjectCollection("jrx_inforeport");
                            Oparchive.attToAttachmentFile(attachments,attCollection);
                            // saveOperate runs the archive's save operation, not a plain save; if
                            // that operation fails, the KDBizException carries its message and
                            // stops the archive operation.
                            OperationResult saveResult=SaveServiceHelper.saveOperate("save","jrx_cre_eval",new DynamicObject[]{archives}, OperateOption.create() );
                            if(!saveResult.isSuccess()){
                                throw new KDBizException(saveResult.getMessage());
                            }
                            // The existing archive has been updated, so the create-new path below
                            // is skipped.
                            continue;
                        }
                        // Create path: no archive exists for this batch, so the blank archive is
                        // filled in and owned by the current user.
                        String userid=RequestContext.get().getUserId();
                        DynamicObject user=BusinessDataServiceHelper.loadSingle(userid,"bos_user");
                        // The new archive starts in status A with the current user as creator and
                        // the current time as creation time.
                        archives.set("billstatus","A");
                        archives.set("creator",userid);
                        archives.set("createtime",new Date());
                        DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
                        // Each department row of the user overwrites org with that department's
                        // company, so the last row decides; a user with no rows leaves org unset.
                        for (DynamicObject items : entryentity) {
                            DynamicObject dpt = (DynamicObject) items.get("dpt");
                            //查询对应挂接在单据模型下 组织的CU级
                            Map<String,Object> companyfromOrg=OrgUnitServiceHelper.getCompanyfromOrg(dpt.getPkValue());
                            Object fromOrg=companyfromOrg.get("id");
                            archives.set("org",fromOrg);
                        }
                        // Storing the batch key lets later bills with the same year and count find
                        // this archive and append to it.
                        archives.set("jrx_assesscounts",batch);
                        DynamicObjectCollection entryentity_assess= archives.getDynamicObjectCollection("entryentity");
                        DynamicObject addNew=entryentity_assess.addNew();
                        // A new archive has only this row, so its line number is 1.
                        addNew.set("jrx_entryentryline",1);
                        addNew.set("jrx_billnoassess",assess.get("billno"));
                        addNew.set("jrx_statusasses","已审核");
                        addNew.set("jrx_customername",assess.get("jrx_customername.name"));
                        addNew.set("jrx_regcapitals",assess.get("jrx_regcapitals"));
                        addNew.set("jrx_basedatapropfield1",assess.get("jrx_customername.societycreditcode"));
                        addNew.set("jrx_datefield",assess.getDate("jrx_assessdate"));
                        addNew.set("jrx_orgassess",assess.get("org.name"));
                        addNew.set("jrx_evaluator",assess.get("jrx_evaluator.name") );
                        addNew.set("jrx_remarks",assess.get("jrx_remarks"));
                        // Same six-code mapping as in the append path; unmatched or null codes
                        // leave the column empty.
                        String markettype="";
                        switch (String.valueOf(assess.get("jrx_customername.jrx_markettype"))){
                            case "A":
                                markettype="国内其他市场";
                                break;
                            case "B":
                                markettype="中车股份内部企业";
                                break;
                            case "C":
                                markettype="中车集团所属企业";
                                break;
                            case "D":
                                markettype="合营及联营企业";
                                break;
                            case "in":
                                markettype="集团内";
                                break;
                            case "out":
                                markettype="集团外";
                                break;
                        }
                        addNew.set("jrx_basedatapropfield2",markettype);
                        addNew.set("jrx_cooperationhistory",assess.get("jrx_cooperationhistory"));
                        addNew.set("jrx_resultscore",assess.get("jrx_resultscore"));
                        addNew.set("jrx_resultlevel",assess.get("jrx_resultlevel"));
                        addNew.set("jrx_assesser",assess.get("jrx_assesser"));
                        addNew.set("jrx_creator",assess.get("creator.name"));
                        addNew.set("jrx_createtime",assess.getDate("createtime"));
                        addNew.set("jrx_modified",assess.get("modifier.name"));
                        addNew.set("jrx_modifiedtime",assess.getDate("modifytime"));
                        addNew.set("jrx_audited",assess.get("auditor.name"));
                        addNew.set("jrx_auditedtime",assess.getDate("auditdate"));
                        DynamicObjectCollection sub=addNew.getDynamicObjectCollection("jrx_subentryentity");
                        DynamicObjectCollection jrx_assessentryCollection=assess.getDynamicObjectCollection("jrx_assessentry");
                        for (DynamicObject add:jrx_assessentryCollection){
                            DynamicObject addNew_sub=sub.addNew();
                            addNew_sub.set("jrx_text",add.get("jrx_text"));
                            addNew_sub.set("jrx_name",add.get("jrx_name"));
                            addNew_sub.set("jrx_entryscore",add.get("jrx_entryscore"));
                            addNew_sub.set("jrx_standard",add.get("jrx_standard"));
                            addNew_sub.set("jrx_scoreway",add.get("jrx_scoreway"));
                            addNew_sub.set("jrx_assessorg",add.get("jrx_assessorg.name"));
                            addNew_sub.set("jrx_getscore",add.get("jrx_getscore"));
                        }
                        List<Map<String, Object>> attachments= AttachmentServiceHelper.getAttachments("jrx_customerassess",model.get("id"), "jrx_inforeport");
                        DynamicObjectCollection attCollection=addNew.getDynamicObjectCollection("jrx_inforeport");
                        Oparchive.attToAttachmentFile(attachments,attCollection);
                        // Same save-and-throw handling as the append path.
                        OperationResult saveResult=SaveServiceHelper.saveOperate("save","jrx_cre_eval",new DynamicObject[]{archives}, OperateOption.create() );
                        if(!saveResult.isSuccess()){
                            throw new KDBizException(saveResult.getMessage());
                        }

                    }


                }

            }
            this.getOperationResult();



        }

    }


    /**
     * For each attachment map, builds a bd_attachment record from its name, size, url, type,
     * last-modified time and creator, flags it as a temporary file, saves it, then adds a row to
     * attCol that points to it. An empty list adds nothing.
     */
    public static void attToAttachmentFile(List<Map<String, Object>> attchments, DynamicObjectCollection attCol) {
        //遍历附件记录
        for(Map<String, Object> map : attchments) {
            //获取附件信息(附件打包下载默认附件模型名)
            DynamicObject attObj = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
            //附件名
            attObj.set("name",map.get("name"));
            //附件大小
            attObj.set("size",map.get("size"));
            //唯一uid
            attObj.set("uid","rc-upload-" + UUID.randomUUID().toString());
            //附件路径
            attObj.set("url",map.get("url"));
            //附件格式
            attObj.set("type",map.get("type"));
            //是否临时附件
            attObj.set("tempfile",1);
            //主键Id
            ORM orm=ORM.create();
            // The id comes from the ORM before saving, so the record has its key as soon as it is
            // linked to the collection below.
            long id=orm.genLongId("bd_attachment");
            attObj.set("id",id);
            //业务主键Id随便填一个
            attObj.set("pageid","");
            //number名称
            attObj.set("number",UUID.randomUUID().toString());
            //数据状态
            attObj.set("status","B");
            //修改时间
            Date  date = new Date();
            attObj.set("modifytime",map.get("lastModified"));
            //创建人
            attObj.set("creator",map.get("creator"));
            // Each record is saved by itself, apart from the archive save, so the row added to
            // attCol refers to a stored attachment.
            SaveServiceHelper.save(new DynamicObject[]{attObj});
            attCol.addNew().set("fbasedataid",attObj);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();




    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

    }

}
