/*
 * Validates and keeps in step a file handover bill with two entry collections: contract rows that
 * each reference a contract-info record, and file rows that point by id to one jrx_pigeonhole row
 * of an archive directory. On save and submit, a validator rejects a reference or directory id
 * that repeats within the bill or appears in another handover bill. Inside the transaction, save
 * and submit first recycle numbers that the stored bill held but the incoming bill no longer uses;
 * submit then draws new numbers for rows that have none, and delete recycles every number and
 * clears the linked records. Numbers are written to the linked records only after audit, in
 * endOperationTransaction.
 */
package com.torvilix.cbc.deptmanage.oppplugin;

import com.alibaba.csp.sentinel.util.StringUtil;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 文件交接操作插件
 */
public class FiletransferOpPlugin extends AbstractOperationServicePlugIn {
    /**
     * The validator reports errors through addErrorMessage against the bill's extended entity, so
     * each bill in a batch gets its own messages.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                String key = getOperateKey();
                ExtendedDataEntity[] extendedDataEntities = getDataEntities();
                // Other operation keys pass the validator with no checks.
                if("save".equals(key) || "submit".equals(key)){
                    for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                        DynamicObject data = extendedDataEntity.getDataEntity();
                        //检验合同信息库文号和编号
                        DynamicObjectCollection contractinfoent = data.getDynamicObjectCollection("jrx_contractinfoent");
                        for (int i = 0;i < contractinfoent.size();i++) {
                            DynamicObject con = contractinfoent.get(i);
                            DynamicObject reference = con.getDynamicObject("jrx_con_reference");
                            // A row with no contract reference skips both the in-bill duplicate
                            // check and the cross-bill check.
                            if (reference != null) {
                                //录入的合同重复，提示
                                String msg = "";
                                // The scan reports duplicates only from the first row that holds a
                                // reference. For example, if positions 1, 3 and 4 share reference
                                // A, row 1 collects "，第3行，第4行". Rows 3 and 4 reach row 1 first and
                                // break, so each reference yields one message. Rows are numbered
                                // by collection position j+1, not by seq.
                                for (int j = 0;j < contractinfoent.size(); j++) {
                                    DynamicObject contract = contractinfoent.get(j);
                                    if (con.getInt("seq") < contract.getInt("seq") && reference.equals(contract.getDynamicObject("jrx_con_reference"))) {
                                        msg +=  "，第" + (j + 1) + "行";
                                    } else if (con.getInt("seq") == contract.getInt("seq")) {
                                        continue;
                                    } else if (reference.equals(contract.getDynamicObject("jrx_con_reference"))) {
                                        // An earlier row with the same reference has already
                                        // reported this one, so the scan stops without building a
                                        // message.
                                        break;
                                    }
                                }
                                if (!StringUtils.isEmpty(msg)){
                                    addErrorMessage(extendedDataEntity, "合同信息库第" + (i + 1) + "行" + msg + "的文号重复，请重新填写!");
                                }
                                //合同不能在其他交接单中已经交接
                                String repetitionnumber = getRepetitionBill("jrx_contractinfoent.jrx_con_reference",data,reference.getLong("id"));
                                if(StringUtil.isNotBlank(repetitionnumber)){
                                    addErrorMessage(extendedDataEntity, "编号" +reference.getString("number")+ "的合同已在" + repetitionnumber + "交接");
                                }
                            }

                        }


                        //检验归档文件目录
                        DynamicObjectCollection fileent = data.getDynamicObjectCollection("jrx_fileent");
                        for (int i = 0;i < fileent.size();i++) {
                            DynamicObject file = fileent.get(i);
                            String jrx_archivedirectoryid = file.getString("jrx_archivedirectoryid");
                            // Directory ids are compared as strings, and an empty id skips both
                            // checks. The duplicate scan follows the same first-occurrence rule as
                            // the contract loop above.
                            if (StringUtils.isNotEmpty(jrx_archivedirectoryid)) {
                                //录入的归档目录重复，提示
                                String msg = "";
                                for (int j = 0;j < fileent.size(); j++) {
                                    DynamicObject file2 = fileent.get(j);
                                    if (file.getInt("seq") < file2.getInt("seq") && jrx_archivedirectoryid.equals(file2.getString("jrx_archivedirectoryid"))) {
                                        msg +=  "，第" + (j + 1) + "行";
                                    } else if (file.getInt("seq") == file2.getInt("seq")) {
                                        continue;
                                    } else if (jrx_archivedirectoryid.equals(file2.getString("jrx_archivedirectoryid"))) {
                                        break;
                                    }
                                }
                                if (!StringUtils.isEmpty(msg)){
                                    addErrorMessage(extendedDataEntity, "归档文件目录第" + (i + 1) + "行" + msg + "重复，请重新填写!");
                                }
                                //归档文件目录不能在其他交接单中已经交接
                                String repetitionnumber = getRepetitionBill("jrx_fileent.jrx_archivedirectoryid",data,jrx_archivedirectoryid);
                                if(StringUtil.isNotBlank(repetitionnumber)){
                                    addErrorMessage(extendedDataEntity, "第" + (i + 1) + "行归档文件目录已在" + repetitionnumber + "交接");
                                }
                            }
                        }
                    }
                }

            }
        });
    }

    /**
     * The steps run in order: delete cleanup, then number recycling for save and submit, then
     * number generation for submit. Recycling therefore compares the stored numbers with the
     * incoming ones before any new number is added.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String key = e.getOperationKey();
        DynamicObject[] entities = e.getDataEntities();
        //删除回收文号
        if("delete".equals(key)){
            for (DynamicObject data : entities) {
                QFilter filter = new QFilter("id", "=", data.getLong("id"));
                DynamicObject database = QueryServiceHelper.queryOne(data.getDynamicObjectType().getName(),
                        "id", filter.toArray());
                // A bill not found in the database ends the whole method, and bills after it in
                // this batch get no delete cleanup.
                if(database == null)
                    return;
                DynamicObject filetransfer = BusinessDataServiceHelper.loadSingle(data.get("id"), data.getDynamicObjectType().getName());
                //获取数据库已经保存的记录，回收其中的单号
                DynamicObjectCollection oldfileent = filetransfer.getDynamicObjectCollection("jrx_fileent");
                // With null as the new data, every non-empty file number on the stored rows is
                // recycled.
                recycle(oldfileent,null,"jrx_file_filenumber");
                //清空归档文件目录的文号、件号
                for (DynamicObject fileent:oldfileent) {
                    // The archive directory is found through the id of its jrx_pigeonhole entry.
                    // Only the referenced pigeonhole row is cleared.
                    QFilter arcfilter = new QFilter("jrx_pigeonhole.id", "=", fileent.getLong("jrx_archivedirectoryid"));
                    // Only the listed fields are loaded, which is enough to clear the two numbers
                    // and save.
                    DynamicObject jrx_archivedirectory = BusinessDataServiceHelper.loadSingle("jrx_archivedirectory",
                            "id,jrx_pigeonhole,jrx_filenumber,jrx_piecenumber",
                            arcfilter.toArray());
                    if (jrx_archivedirectory == null)
                        continue;
                    DynamicObjectCollection jrx_pigeonhole = jrx_archivedirectory.getDynamicObjectCollection("jrx_pigeonhole");
                    for (DynamicObject pigeonhole : jrx_pigeonhole) {
                        if (pigeonhole.getLong("id") != fileent.getLong("jrx_archivedirectoryid"))
                            continue;
                        //归档文号、件号置空
                        pigeonhole.set("jrx_filenumber", null);
                        pigeonhole.set("jrx_piecenumber", null);
                        // The directory is saved from inside the loop, only once the matching row
                        // is found. The break stops the scan after that one row.
                        SaveServiceHelper.save(new DynamicObject[]{jrx_archivedirectory});
                        break;
                    }
                }
                DynamicObjectCollection oldcontractinfoent = filetransfer.getDynamicObjectCollection("jrx_contractinfoent");
                // With null, every non-empty contract file number on the stored rows is recycled.
                recycle(oldcontractinfoent,null,"jrx_con_filenumber");
                //清空合同信息库的件号、文号、接收时间、保管期限、密级
                for (DynamicObject contractinfoent:oldcontractinfoent) {
                    DynamicObject jrx_con_reference = contractinfoent.getDynamicObject("jrx_con_reference");
                    if (jrx_con_reference == null){
                        continue;
                    }
                    // The full contract-info record is loaded by id, using the entity type of the
                    // reference itself. The five fields cleared here are among those the audit
                    // step writes.
                    DynamicObject coninfo = BusinessDataServiceHelper.loadSingle(jrx_con_reference.getLong("id"), jrx_con_reference.getDataEntityType().getName());
                    coninfo.set("jrx_piecenumber", null);
                    coninfo.set("jrx_filenumber", null);
                    coninfo.set("jrx_receiptdate", null);
                    coninfo.set("jrx_ctimelimit", null);
                    coninfo.set("jrx_security", null);
                    SaveServiceHelper.save(new DynamicObject[]{coninfo});
                }
            }
        }

        if("save".equals(key) || "submit".equals(key)){
            for (DynamicObject data : entities) {
                // Numbers that the user removed or changed since the last save go back to the code
                // rule here.
                recyclefilenumber(data);
            }

        }


        if("submit".equals(key))
        {
            for (DynamicObject data : entities) {
                //提交时为合同信息库和归档文件目录提前生成文号
                //合同信息库
                DynamicObjectCollection contractinfoent = data.getDynamicObjectCollection("jrx_contractinfoent");
                for (DynamicObject con:contractinfoent) {
                    //判断一下，单号是不是已经取过了
                    if (StringUtil.isEmpty(con.getString("jrx_con_filenumber"))) {
                        // A jrx_piecenumber record is built and passed to getNumber. It carries
                        // the generation type ("B" for contract rows, "A" for file rows), the year
                        // and the retention period.
                        DynamicObject piecenumber = BusinessDataServiceHelper.newDynamicObject("jrx_piecenumber");
                        piecenumber.set("jrx_generationtype", "B");
                        piecenumber.set("jrx_year", con.get("jrx_con_year"));
                        piecenumber.set("jrx_ctimelimit", con.get("jrx_con_ctimelimit"));
                        //按编码规则获取件号
                        String number = CodeRuleServiceHelper.getNumber("jrx_piecenumber", piecenumber, null);
                        // A number of four characters or fewer leaves the row without numbers. For
                        // example, "ABC0012" gives the substring "0012", piece number 12 and file
                        // number "WS·ABC0012".
                        if (number.length() > 4) {

                            //设置件号，文号
                            String substring = number.substring(number.length() - 4, number.length());
                            // Contract rows store the piece number as an integer parsed from the
                            // last four characters, so leading zeros are dropped.
                            con.set("jrx_con_piecenumber", Integer.parseInt(substring));
                            con.set("jrx_con_filenumber", "WS·" + number);
                            piecenumber.set("number", number);
                            // The piece-number record is saved with the drawn number, and recycle
                            // later finds it by that number.
                            SaveServiceHelper.save(new DynamicObject[]{piecenumber});
                        }
                    }
                }
                //归档文件目录
                DynamicObjectCollection fileent = data.getDynamicObjectCollection("jrx_fileent");
                for (DynamicObject fil:fileent) {
                    //判断一下，单号是不是已经取过了
                    if (StringUtil.isEmpty(fil.getString("jrx_file_filenumber"))) {
                        DynamicObject piecenumber = BusinessDataServiceHelper.newDynamicObject("jrx_piecenumber");
                        piecenumber.set("jrx_generationtype", "A");
                        piecenumber.set("jrx_year", fil.get("jrx_file_year"));
                        piecenumber.set("jrx_ctimelimit", fil.get("jrx_file_ctimelimit"));
                        //按编码规则获取件号
                        String number = CodeRuleServiceHelper.getNumber("jrx_piecenumber", piecenumber, null);
                        if (number.length() > 4) {
                            //设置件号，文号
                            String substring = number.substring(number.length() - 4, number.length());
                            // File rows take the four-character string as the piece number only
                            // when none was entered, so a piece number typed by the user is kept.
                            if (StringUtils.isEmpty(fil.getString("jrx_file_piecenumber"))) {
                                fil.set("jrx_file_piecenumber", substring);
                            }
                            fil.set("jrx_file_filenumber", "WS·" + number);
                            piecenumber.set("number", number);
                            SaveServiceHelper.save(new DynamicObject[]{piecenumber});
                        }
                    }
                }
            }
        }

    }

    /**
     * Only calls the base implementation.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String key = e.getOperationKey();
        DynamicObject[] entities = e.getDataEntities();

        // Numbers and attributes go to the linked records only at audit. Before then they live on
        // the handover bill alone.
        if ("audit".equals(key)) {
            for (DynamicObject data : entities) {
                //审核后，回写合同信息库
                DynamicObjectCollection contractinfoent = data.getDynamicObjectCollection("jrx_contractinfoent");
                for (DynamicObject con : contractinfoent) {
                    DynamicObject con_reference = con.getDynamicObject("jrx_con_reference");
                    if (con_reference == null) {
                        continue;
                    }
                    // Each referenced contract-info record is loaded in full and saved separately,
                    // one save per row.
                    DynamicObject coninfo = BusinessDataServiceHelper.loadSingle(con_reference.getLong("id"), con_reference.getDataEntityType().getName());
                    //设置件号、文号、接收时间、保管期限、密级
                    coninfo.set("jrx_piecenumber", con.get("jrx_con_piecenumber"));
                    coninfo.set("jrx_filenumber", con.get("jrx_con_filenumber"));
                    // The receipt date is the bill's auditdate, which onPreparePropertys asks the
                    // platform to load.
                    coninfo.set("jrx_receiptdate", data.get("auditdate"));
                    coninfo.set("jrx_ctimelimit", con.get("jrx_con_ctimelimit"));
                    coninfo.set("jrx_security", con.get("jrx_con_security"));
                    //设置页数、年度、盒号、机构
                    coninfo.set("jrx_pagination", con.get("jrx_con_pagination"));
                    coninfo.set("jrx_year", con.get("jrx_con_year"));
                    coninfo.set("jrx_box_number", con.get("jrx_con_casenumber"));
                    coninfo.set("jrx_organization", con.get("jrx_con_organization"));
                    SaveServiceHelper.save(new DynamicObject[]{coninfo});
                }

                //归档文件目录
                DynamicObjectCollection fileent = data.getDynamicObjectCollection("jrx_fileent");
                for (DynamicObject fil : fileent) {
                    // The directory is found through the id of its jrx_pigeonhole entry, which
                    // matches the row id stored in jrx_archivedirectoryid.
                    QFilter filter = new QFilter("jrx_pigeonhole.id", "=", fil.getLong("jrx_archivedirectoryid"));
                    DynamicObject jrx_archivedirectory = BusinessDataServiceHelper.loadSingle("jrx_archivedirectory",
                            "id,jrx_filedate,jrx_pigeonhole,jrx_filenumber,jrx_piecenumber,jrx_reference",
                            filter.toArray());
                    if (jrx_archivedirectory == null)
                        continue;
                    //更新档案移交时间
                    jrx_archivedirectory.set("jrx_filedate", data.get("auditdate"));

                    DynamicObjectCollection jrx_pigeonhole = jrx_archivedirectory.getDynamicObjectCollection("jrx_pigeonhole");
                    // The save is inside this loop, so the jrx_filedate set above is stored only
                    // when the referenced pigeonhole row is found. Only that row
                    // receives the numbers.
                    for (DynamicObject pigeonhole : jrx_pigeonhole) {
                        if (pigeonhole.getLong("id") != fil.getLong("jrx_archivedirectoryid"))
                            continue;
                        //归档文号、件号填写
                        pigeonhole.set("jrx_filenumber", fil.get("jrx_file_filenumber"));
                        pigeonhole.set("jrx_piecenumber", fil.get("jrx_file_piecenumber"));
                        pigeonhole.set("jrx_reference", fil.get("jrx_file_reference"));
                        //保存归档目录
                        SaveServiceHelper.save(new DynamicObject[]{jrx_archivedirectory});
                        break;
                    }
                }
            }
        }

        if ("capprintpreview".equals(key)) {
            for (DynamicObject object : entities) {
            }
        }
    }

    /**
     * Only calls the base implementation.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
    }

    /**
     * Adds fields to the keys the operation loads onto the data entities it passes to this plugin.
     * The validator and the transaction methods read these entry fields and seq values, and fields
     * left out may have no value there.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("auditdate");
        fieldKeys.add("jrx_contractinfoent");
        fieldKeys.add("jrx_contractinfoent.seq");
        fieldKeys.add("jrx_con_reference");
        fieldKeys.add("jrx_con_piecenumber");
        fieldKeys.add("jrx_con_filenumber");
        fieldKeys.add("jrx_con_ctimelimit");
        fieldKeys.add("jrx_contractinfoent.jrx_con_security");
        fieldKeys.add("jrx_fileent");
        fieldKeys.add("jrx_fileent.seq");
        fieldKeys.add("jrx_file_reference");
        fieldKeys.add("jrx_file_piecenumber");
        fieldKeys.add("jrx_file_filenumber");
        fieldKeys.add("jrx_archivedirectoryid");
        fieldKeys.add("jrx_file_year");
        fieldKeys.add("jrx_file_ctimelimit");
        fieldKeys.add("jrx_pagination");
        fieldKeys.add("jrx_year");
        fieldKeys.add("jrx_box_number");
        fieldKeys.add("jrx_organization");
        fieldKeys.add("jrx_con_pagination");
        fieldKeys.add("jrx_con_year");
        fieldKeys.add("jrx_con_casenumber");
        fieldKeys.add("jrx_con_organization");
    }

    /**
     * 比对原来的文号数据和新提交的文号数据，将没有用到的文号回收
     */
    private void recyclefilenumber(DynamicObject data){
        DynamicObjectCollection newfileent = data.getDynamicObjectCollection("jrx_fileent");
        DynamicObjectCollection newcontractinfoent = data.getDynamicObjectCollection("jrx_contractinfoent");
        // A bill not yet in the database has no stored numbers, so nothing is recycled for it.
        QFilter filter = new QFilter("id", "=", data.getLong("id"));
        DynamicObject database = QueryServiceHelper.queryOne(data.getDynamicObjectType().getName(), "id", filter.toArray());
        if(database == null)
            return;
        // The stored copy is loaded in full so that its entries can be compared with the incoming
        // ones.
        DynamicObject filetransfer = BusinessDataServiceHelper.loadSingle(data.get("id"), data.getDynamicObjectType().getName());
        //获取数据库已经保存的记录，跟现在的记录做对比，回收废弃的单号
        DynamicObjectCollection oldfileent = filetransfer.getDynamicObjectCollection("jrx_fileent");
        // File numbers and contract numbers are compared only within their own collections.
        recycle(oldfileent,newfileent,"jrx_file_filenumber");
        DynamicObjectCollection oldcontractinfoent = filetransfer.getDynamicObjectCollection("jrx_contractinfoent");
        recycle(oldcontractinfoent,newcontractinfoent,"jrx_con_filenumber");

    }

    /**
     * 回收作废的单号，如果用到了则不回收
     */
    private void recycle(DynamicObjectCollection olddata,DynamicObjectCollection newdata,String fieldName){
        // Each old row is checked on its own: its number is recycled unless some new row holds
        // exactly the same string in the same field.
        for (DynamicObject oldd:olddata) {
            boolean whether = false;
            String jrx_filenumber = oldd.getString(fieldName);
            // A null new collection skips the search, so every non-empty old number counts as
            // unused.
            if (StringUtils.isNotEmpty(jrx_filenumber) && newdata != null) {
                for (DynamicObject newd:newdata) {
                    if (jrx_filenumber.equals(newd.getString(fieldName))) {
                        // The loop keeps running after a match. It only records whether any new
                        // row matched.
                        whether = true;
                    }
                }
            }
            //废弃的单号，去掉"WS·"前缀后回收
            if (whether != true && StringUtils.isNotEmpty(jrx_filenumber)) {
                // This strips the three characters of the "WS·" prefix added at submit. For
                // example, "WS·ABC0012" becomes "ABC0012", the number saved on the piece record.
                jrx_filenumber = jrx_filenumber.substring(3);
                QFilter filter = new QFilter("number", "=", jrx_filenumber);
                DynamicObject jrx_piecenumber = BusinessDataServiceHelper.loadSingle("jrx_piecenumber", "id,number", filter.toArray());
                // A number with no saved piece record is not recycled.
                if (jrx_piecenumber != null) {
                    CodeRuleServiceHelper.recycleNumber("jrx_piecenumber", jrx_piecenumber, null, jrx_filenumber);
                }
            }
        }
    }



    //根据字段和字段值查询除当前单据外的所有交接单编号
    private String getRepetitionBill(String field ,DynamicObject data,Object number){
        // An empty result means no other bill holds the value; callers test it with isNotBlank.
        String repetitionnumber = "";                                           //重复单号
        QFilter qFilter = new QFilter(field, "=", number);  //创建过滤条件
        qFilter.and("id", "!=", data.getLong("id"));            //添加过滤条件，排除当前单据
        // Only billno is selected, from every handover bill other than this one whose given field
        // equals the value.
        DynamicObjectCollection filetransfer = QueryServiceHelper.query("jrx_filetransfer", "billno", qFilter.toArray());
        for (DynamicObject bill:filetransfer){
            // Each bill number is followed by a space, so the string is ready to drop into the
            // error message.
            repetitionnumber+=(bill.getString("billno")+" ");                   //获取重复单号
        }
        return repetitionnumber;
    }
}
