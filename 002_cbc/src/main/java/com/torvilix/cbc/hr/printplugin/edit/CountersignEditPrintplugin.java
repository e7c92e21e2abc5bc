/*
 * Print plugin that fills the custom data source self_approval with a single row built from the
 * approval entries of the jrx_countersign bill being printed. Each known approval node name maps
 * to an odd index n: the node's opinion goes to field demo+n and the approver's name to
 * demo+(n+1). Only fields the data source requests are copied into the row, and no row is added
 * when the bill has no approval entries. Other data sources go straight to the base handler.
 */
package com.torvilix.cbc.hr.printplugin.edit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 会签单据加载自定义插件
 *
 */
public class CountersignEditPrintplugin extends AbstractPrintPlugin {
    @Override
    public void beforeLoadData(BeforeLoadDataEvent evt) {
        super.beforeLoadData(evt);
    }

    public void afterLoadData(AfterLoadDataEvent evt) {
    }


    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        //获取自定义数据源
        CustomDataSource dataSource = evt.getDataSource();
        String dsName = dataSource.getDsName();
        if("self_approval".equals(dsName)){
            List<DataRowSet> customDataRows = evt.getCustomDataRows();
            List<String> queryField = dataSource.getQueryField();

            DataRowSet dataRowSet = new DataRowSet();
            //根据单据id加载单据
            DynamicObject jrx_countersign = BusinessDataServiceHelper.loadSingle(dataSource.getPkId(), "jrx_countersign");
            DynamicObjectCollection jrx_approvalentry = jrx_countersign.getDynamicObjectCollection("jrx_approvalentry");//获取审批流信息
            // Indices step by two so that each node owns a pair of fields: 1 and 2 for the first
            // node, 3 and 4 for the next, up to 33 and 34 for the last.
            Map<String,Integer> hashapproval=new HashMap<>();
            //key为审批节点名称，value为序列号
            hashapproval.put("接收人",1);
            hashapproval.put("部门负责人审批",3);
            hashapproval.put("财务会计审批",5);
            hashapproval.put("行政专员审批",7);
            hashapproval.put("资产管理员审批",9);
            hashapproval.put("项目管理员审批",11);
            hashapproval.put("科研管理员审批",13);
            hashapproval.put("合同管理员审批",15);
            hashapproval.put("团委副书记审批",17);
            hashapproval.put("质量工程师审批",19);
            hashapproval.put("运维工程师审批一节点",21);
            hashapproval.put("运维工程师审批二节点",23);
            hashapproval.put("运维工程师审批三节点",25);
            hashapproval.put("人力主管审批",27);
            hashapproval.put("薪酬福利主管审批",29);
            hashapproval.put("档案管理员审批",31);
            hashapproval.put("招聘主管审批",33);
            //使用Map缓存描述内容
            if(jrx_approvalentry.size()>0){
                Map<String, String> hash = new HashMap<>();
                for (DynamicObject obj:jrx_approvalentry){
                    String opinions = obj.get("jrx_approvalopinions").toString();//获取审批意见
                    String node = obj.get("jrx_approvenode").toString();//获取审批节点
                    // Entries whose node name is not in the map are skipped; if two entries share
                    // a node, the later one overwrites the earlier pair.
                    Integer index=null;
                    if (hashapproval.containsKey(node)) {
                        index=hashapproval.get(node);
                    }
                    if(index!=null) {
                        // Example: node 部门负责人审批 has index 3, so its opinion is stored under demo3
                        // and its approver's name under demo4.
                        hash.put("demo" + index, opinions);
                        index = index + 1;
                        // jrx_approvaluser is read as a user object and its name field is the text
                        // printed for the approver.
                        DynamicObject user = (DynamicObject) obj.get("jrx_approvaluser");
                        String username = user.get("name").toString();
                        hash.put("demo" + index, username);
                    }
                }
                //遍历列表字段信息，依次对应描述内容
                for (int i = 0; i<queryField.size(); i++) {
                    String field = queryField.get(i);//获取字段
                    //判断map中是否存在
                    if(hash.containsKey(field)){
                        String value = hash.get(field);//获取对应字段的描述内容
                        if(value!=null){
                            dataRowSet.put(field,new TextField(value));
                        }
                    }
                }
                //设置到数据集
                customDataRows.add(dataRowSet);
            }
        }
        // The base handler runs for every data source, after any custom row has been added.
        super.loadCustomData(evt);
    }
}
