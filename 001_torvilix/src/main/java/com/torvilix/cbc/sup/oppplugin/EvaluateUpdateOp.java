/*
 * After the updatedata operation's transaction, each evaluation bill's overall rating is
 * recomputed from three parts: the entry score values weighted by 0.66, the entry decimal values
 * weighted by 0.34, and the unweighted sum of the legal-risk marks. From that total the bill gets
 * a grade and a classification, and the bill is saved. The grade and classification are then
 * copied onto the referenced supplier, which is saved on its own. onPreparePropertys lists the
 * fields these steps read, so that they are loaded for the operation.
 */
package com.torvilix.cbc.sup.oppplugin;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 描述:重新计算供应商评审总分与等级，并回写供应商
 */
public class EvaluateUpdateOp extends AbstractOperationServicePlugIn {

	@Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String key = e.getOperationKey();
        DynamicObject[] entities = e.getDataEntities();
        // Any other operation key leaves the bills unchanged.
        if("updatedata".equals(key)) {

        	for (DynamicObject entitie : entities) {
        		DynamicObjectCollection jrxEntryentity1 = entitie.getDynamicObjectCollection("jrx_entryentity1");

                // Null values are skipped, so rows with blank scores add nothing and an empty
                // entry list leaves both sums at zero.
                BigDecimal jrxEscorevalue = new BigDecimal(BigInteger.ZERO);
                BigDecimal jrxDecimalfield = new BigDecimal(BigInteger.ZERO);
                for (DynamicObject ent : jrxEntryentity1) {
                    if(ent.getBigDecimal("jrx_escorevalue")!=null){
                        jrxEscorevalue  = jrxEscorevalue.add(ent.getBigDecimal("jrx_escorevalue"));
                        }
                    if(ent.getBigDecimal("jrx_decimalfield")!=null){
                        jrxDecimalfield = jrxDecimalfield.add(ent.getBigDecimal("jrx_decimalfield"));
                    }
                }
                // 基本信息占比
                jrxEscorevalue=jrxEscorevalue.multiply(new BigDecimal("0.66"));
                // For example, entry scores summing to 100 and decimal values summing to 50 become
                // 66.00 and 17.00. With legal marks of 5, the total is 88.00, which falls in the
                // 良好 band.
                jrxDecimalfield=jrxDecimalfield.multiply(new BigDecimal("0.34"));
                //法律风险评估
                BigDecimal legalrisk = new BigDecimal(BigInteger.ZERO);
                DynamicObjectCollection jrxLawassessment = entitie.getDynamicObjectCollection("jrx_lawassessment");
                for (DynamicObject lawassessment : jrxLawassessment) {
                    if(lawassessment.getBigDecimal("jrx_mark")!=null){
                        legalrisk = legalrisk.add(lawassessment.getBigDecimal("jrx_mark"));
                    }
                }
                entitie.set("jrx_overallrating", jrxEscorevalue.add(jrxDecimalfield).add(legalrisk));
                // The stored rating and the graded total are the same sum. compareTo(...) != -1
                // below means the total is at or above the threshold.
                BigDecimal totalScore = jrxEscorevalue.add(jrxDecimalfield).add(legalrisk);
                // 优秀:大于等于90分，C类
                // 良好:大于等于80并且小于90分，C类
                // 达标:大于等于60并且小于80分，C类
                // 不达标:小于60分，D类
                if (totalScore.compareTo(new BigDecimal(90)) != -1) {
                    entitie.set("jrx_grade", "优秀");
                    entitie.set("jrx_supclassification","C");
                }else if(totalScore.compareTo(new BigDecimal(80)) != -1){
                    entitie.set("jrx_grade", "良好");
                    entitie.set("jrx_supclassification","C");
                }else if(totalScore.compareTo(new BigDecimal(60)) != -1){
                    entitie.set("jrx_grade", "达标");
                    entitie.set("jrx_supclassification","C");
                }else if(totalScore.compareTo(new BigDecimal(60)) == -1) {
                    entitie.set("jrx_grade", "不达标");
                    entitie.set("jrx_supclassification","D");
                }
                // The bill is written here with its own save call, before the supplier is touched.
                SaveServiceHelper.save(new DynamicObject[] {entitie});

                // 回写供应商参数
                DynamicObject object = entitie.getDynamicObject("jrx_supplierfield");
                object.set("jrx_grade", entitie.getString("jrx_grade"));
                object.set("jrx_supclassification", entitie.getString("jrx_supclassification"));
                SaveServiceHelper.save(new DynamicObject[] {object});
			}


        }

    }


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // A field the update step reads or writes is only available if its key is added to this
        // list before the base call.
        List<String> list  = e.getFieldKeys();
        list.add("jrx_entryentity1.jrx_esrocriteria");
        list.add("jrx_entryentity1.jrx_escore");
        list.add("jrx_entryentity1.jrx_escorevalue");
        list.add("jrx_supclassification");
        list.add("jrx_supplierfield");
        list.add("jrx_totalscore");

        list.add("jrx_entryentity.jrx_contract");

        list.add("billno");

        list.add("jrx_grade");
        list.add("jrx_lawassessment");
        list.add("jrx_standard");
        list.add("jrx_checkandevaluate");
        list.add("jrx_score");
        list.add("jrx_mark");

        list.add("jrx_grade");
        list.add("jrx_supclassification");
        list.add("jrx_overallrating");

        list.add("jrx_decimalfield");


        super.onPreparePropertys(e);
    }


}
