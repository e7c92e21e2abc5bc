/*
 * Adds a check to customer save and submit that rejects a record whose social credit code is
 * already used by another customer. onPreparePropertys adds the code to the loaded fields so the
 * validator can read it. The validator then queries bd_customer for the same code under a
 * different id. Records with a null or empty code are skipped.
 */
package com.torvilix.cbc.customer.oppplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CustomerOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] ent = getDataEntities();
                String key = getOperateKey();
                // The validator is registered for every operation but only acts on save and
                // submit.
                if ("save".equals(key) || "submit".equals(key)) {
                    for (ExtendedDataEntity entity : ent) {
                        DynamicObject data = entity.getDataEntity();
                        Object code = data.get("societycreditcode");
                        if (code == null || code.toString().isEmpty()) {
                            continue;
                        }
                        //判断社会信用代码重复
                        QFilter fil = new QFilter("societycreditcode", "=", code);
                        // Excluding the record's own id keeps a resave of an existing customer
                        // from matching itself.
                        fil.and("id", "!=", data.getPkValue());
                        DynamicObjectCollection objcol = QueryServiceHelper.query("bd_customer", "id,societycreditcode", fil.toArray());
                        // A match raises an error only for this entity, and the loop goes on
                        // checking the other records in the batch.
                        if (objcol.size() > 0) {
                            this.addErrorMessage(entity, "存在重复统一社会信用代码！");
                        }
                    }


                }
            }
        });
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        //加载社会信用代码字段供校验使用
        List<String> lst = e.getFieldKeys();
        // This makes the operation load societycreditcode even when the form did not request it.
        lst.add("societycreditcode");

    }

}
