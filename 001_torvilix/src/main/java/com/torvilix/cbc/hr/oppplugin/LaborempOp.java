/*
 * Operation plugin for labor employment bills that numbers their entry rows on submit and checks
 * project fields. After the submit transaction ends, each entry of each submitted bill gets a
 * number of the form "LWYGMX-<year>-<NNN>", continuing from the highest number already stored. The
 * bills are then written back with SaveServiceHelper.update. The validator runs before that and
 * requires project details unless the employment type is "A"; onPreparePropertys loads the fields
 * both steps touch.
 */
package com.torvilix.cbc.hr.oppplugin;

import java.util.Calendar;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LaborempOp extends AbstractOperationServicePlugIn {
	@Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String key = e.getOperationKey();
		DynamicObject[] data = e.getDataEntities();
		if("submit".equals(key)){
			// Reads the entry numbers of all jrx_laboremp bills sorted descending as text, so
			// query.get(0) holds the highest. With the fixed prefix, a four-digit year and a
			// three-digit sequence, text order follows year and then sequence.
			DynamicObjectCollection query = QueryServiceHelper.query("jrx_laboremp", "jrx_entryentity.jrx_labcontractnumber", null,"jrx_entryentity.jrx_labcontractnumber desc");
            // numbercount is shared by all bills and entries of one submit, so entries across
            // bills receive consecutive sequence numbers.
            int numbercount = 1;
            for(int i = 0 ; i < data.length ; i++){
                DynamicObject laboremp = data[i];
                DynamicObjectCollection entrylist = laboremp.getDynamicObjectCollection("jrx_entryentity");
                Calendar date = Calendar.getInstance();
                // The year is read from the current clock for each bill and is used only in the
                // number text and the year comparison.
                String thisyear = String.valueOf(date.get(Calendar.YEAR));
                for(int j = 0 ; j < entrylist.size() ; j++){
                    DynamicObject entry = entrylist.get(j);
                    if(query != null && query.size() != 0){
                        DynamicObject dynamicObject = query.get(0);
                        String lancontract = dynamicObject.getString("jrx_entryentity.jrx_labcontractnumber");
                        if(lancontract == null || "".equals(lancontract)){
                        	entry.set("jrx_labcontractnumber", ("LWYGMX-" + thisyear + "-" + String.format("%03d", numbercount)));
                        }else{
                        	// In "LWYGMX-YYYY-NNN", positions 7 to 11 hold the year and 12 to 15
                        	// the sequence. Example: if the highest stored sequence in the current
                        	// year is 007, the first entry gets 008 (7 + 1) and the next 009. If
                        	// that number belongs to another year, numbering restarts at 001.
                        	String year = lancontract.substring(7, 11);
                            if(thisyear.equals(year)){
                                String number = lancontract.substring(12, 15);
                                Integer no = Integer.parseInt(number);
                                entry.set("jrx_labcontractnumber", ("LWYGMX-" + thisyear + "-" + String.format("%03d", (no + numbercount))));
                            }else{
                                // 最新编号属于往年，本年重新从头编号
                                entry.set("jrx_labcontractnumber", ("LWYGMX-" + thisyear + "-" + String.format("%03d", numbercount)));
                            }
                        }                
                    }else{
                        entry.set("jrx_labcontractnumber", ("LWYGMX-" + thisyear + "-" + String.format("%03d", numbercount)));
                    }
                    ++numbercount;
                }
            }
            // update writes the numbers set above back to the bills, since they were assigned in
            // this end-of-transaction hook rather than before the submit's own save.
            SaveServiceHelper.update(data);
			
		}

    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Only submit is checked. Any employment type other than "A", including an empty
                // one, requires all four project fields, and each missing field adds its own
                // error.
                String key = getOperateKey();
                if("submit".equals(key)){
                    ExtendedDataEntity[] data = getDataEntities();
                    for(int i = 0 ; i < data.length ; i++){
                        ExtendedDataEntity extendedDataEntity = data[i];
                        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                        String employmenttype = dataEntity.getString("jrx_employmenttype");
                        if(!"A".equals(employmenttype)){
                            String empproject = dataEntity.getString("jrx_empproject");
                            String empprojectname = dataEntity.getString("jrx_empprojectname");
                            DynamicObject projectmanager = dataEntity.getDynamicObject("jrx_projectmanager");
                            String attributionproduct = dataEntity.getString("jrx_attributionproduct");
                            if(empproject == null || "".equals(empproject)){
                                addErrorMessage(extendedDataEntity, "当用工种类=按项目或任务时,用工项目编号必填");
                            }
                            if(empprojectname == null || "".equals(empprojectname)){
                                addErrorMessage(extendedDataEntity, "当用工种类=按项目或任务时,用工项目名称必填");
                            }
                            if(projectmanager == null || "".equals(projectmanager)){
                                addErrorMessage(extendedDataEntity, "当用工种类=按项目或任务时,项目经理必填");
                            }
                            if(attributionproduct == null || "".equals(attributionproduct)){
                                addErrorMessage(extendedDataEntity, "当用工种类=按项目或任务时,归属产品必填");
                            }
                        }
                    }
                }
            }
        });
        super.onAddValidators(e);
    }


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // jrx_entryentity and its jrx_labcontractnumber are loaded so endOperationTransaction can
        // read the entry rows and set their numbers.
        List<String> list = e.getFieldKeys();
        list.add("jrx_employmenttype");
        list.add("jrx_empproject");
        list.add("jrx_empprojectname");
        list.add("jrx_projectmanager");
        list.add("jrx_attributionproduct");
        list.add("jrx_entryentity");
        list.add("jrx_entryentity.jrx_labcontractnumber");
        super.onPreparePropertys(e);
    }
}
