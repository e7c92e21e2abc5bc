/*
 * After the partnumber operation, gives each jrx_capproval bill a part number in crrc_textfield.
 * Each bill is reloaded by id. It first reuses the last non-empty number among bills with the same
 * contract number, and failing that takes one more than the highest number among bills of the same
 * year. Every bill outside department 20 is saved on its own.
 */
package com.torvilix.cbc.contract.oppplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AddPartNumberplugin extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        //获取操作标识
        String operationKey = e.getOperationKey();
        //获取操作的数据包
        DynamicObject[] dataEntities = e.getDataEntities();
        if ("partnumber".equals(operationKey)) {
            for (DynamicObject data : dataEntities) {
                //获取主键id
                String id = data.getString("id");
                //加载实体
                DynamicObject jrx_approval = BusinessDataServiceHelper.loadSingle(id, "jrx_capproval");
                //部门编码为20时跳过下面处理
                DynamicObject jrx_department = jrx_approval.getDynamicObject("jrx_department");
               String orgnum =  jrx_department.getString("number");
               //合同号
                String jrx_cno = jrx_approval.getString("jrx_cno");
                // The department code is compared as a string, so only exactly "20" skips the
                // bill, and skipped bills are not saved.
                if(!"20".equals(orgnum)){
                    String partinum ="";
                    //判断是否有合同号相同的，若有，获取最后一个非空partnumber的值，赋值给当前这个partnumber
                    QFilter filter = new QFilter("jrx_cno","=",jrx_cno);
                    // The filter also matches the current bill, so a number it already holds is
                    // kept. No sort order is given, so "last" follows the order the load returns.
                    DynamicObject[] queryMoreSet = BusinessDataServiceHelper.load("jrx_capproval", "id,billno,jrx_cno,crrc_textfield", filter.toArray());
                    for (DynamicObject q : queryMoreSet) {
                        // Values are trimmed first, so whitespace-only numbers count as empty.
                        String tag = q.getString("crrc_textfield").trim();
                        if (StringUtils.isNotEmpty(tag)) {
                            partinum = tag;
                        }
                    }
                    if (StringUtils.isNotEmpty(partinum)){
                        jrx_approval.set("crrc_textfield", partinum);
                    }else{
                        //年度
                        String year = jrx_approval.getString("jrx_year");

                        // An empty year leaves the part number unset, but the bill is still saved
                        // below.
                        if(StringUtils.isNotEmpty(year)){
                            //查询是否有当前合同年的数据，有则获取当前partnumber的最大值+ 1;无则赋值为1
                            QFilter yearfilter = new QFilter("jrx_year","=",year);
                            DynamicObject[] queryset = BusinessDataServiceHelper.load("jrx_capproval", "id,jrx_ctrdate,crrc_textfield,jrx_year", yearfilter.toArray());

                            // The year query includes the current bill, so it is normally not
                            // empty. For example, numbers 3, 7 and empty give a max of 7, and the
                            // bill gets 8. If every number is empty, max stays 0 and the bill gets
                            // 1.
                            if(queryset.length>0){
                                int max =0;
                               for(DynamicObject ob :queryset){
                                   String partnumber = ob.getString("crrc_textfield").trim();
                                    if (StringUtils.isNotEmpty(partnumber)){
                                        // A non-empty part number must be a decimal integer here,
                                        // because parseInt throws on anything else.
                                        int num = Integer.parseInt(partnumber);
                                        if (num>max) max=num;

                                    }
                               }
                               jrx_approval.set("crrc_textfield",(max+1)+"");
                            }else{
                                jrx_approval.set("crrc_textfield","1");
                            }
                        }
                    }
                    SaveServiceHelper.save(new DynamicObject[]{jrx_approval});
                }


            }
        }
    }

}
