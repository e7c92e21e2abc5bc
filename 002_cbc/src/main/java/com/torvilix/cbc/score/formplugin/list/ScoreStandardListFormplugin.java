/*
 * Keeps the score standard list to the current user's department and guards the submit operation.
 * setFilter loads the user's first department entry and adds a jrx_org filter for it.
 * beforeDoOperation reloads each selected bill and compares its jrx_score with the sum of its
 * entry scores, cancelling the submit when any bill's total falls short.
 */
package com.torvilix.cbc.score.formplugin.list;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
* 功能：评分标准列表插件
* */
public class ScoreStandardListFormplugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        //按当前用户第一个任职部门过滤列表
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        // The user id comes from the request context, so the filter depends on who is logged in,
        // not on the list's own parameters.
        String userId = RequestContext.get().getUserId();
        QFilter filter=new QFilter("id","=",userId);
        DynamicObject[] userinfoarray=BusinessDataServiceHelper.load("bos_user","entryentity.dpt",new QFilter[]{filter});
        DynamicObject userinfo=userinfoarray[0];
        Object entryobj = userinfo.get("entryentity");
        if(entryobj != null){
            DynamicObjectCollection entrycol = (DynamicObjectCollection) entryobj;
            // Only the first entry row counts. A user with no entry rows gets no jrx_org filter,
            // so the list is left as the base filter leaves it.
            if(entrycol.size() > 0){
                DynamicObject dpt = (DynamicObject)entrycol.get(0).get("dpt");
                qFilters.add(new QFilter("jrx_org","=",dpt.get("id")));
            }
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        //重写提交功能，增加评分标准是否小于条款评分标准的判断
        super.beforeDoOperation(e);
        FormOperate source = (FormOperate) e.getSource();
        String operateKey = source.getOperateKey();
        if ("submit".equals(operateKey)) {
            BillList billList = (BillList) this.getControl("billlistap");
            // Only rows ticked in the list are checked, and each is reloaded in full so its entry
            // collection is available.
            Object[] primaryKeyValues = billList.getSelectedRows().getPrimaryKeyValues();
            for(int i=0;i<primaryKeyValues.length;i++){
                DynamicObject info=BusinessDataServiceHelper.loadSingle(primaryKeyValues[i].toString(),"jrx_scorestandard");
                BigDecimal score=BigDecimal.ZERO;
                if(info.get("jrx_score") != null){
                    // A missing header score counts as zero, and missing entry scores add nothing.
                    score=new BigDecimal(info.get("jrx_score").toString());
                }
                DynamicObjectCollection entrys=info.getDynamicObjectCollection("jrx_standardentry");
                BigDecimal entryscore=BigDecimal.ZERO;
                for(int j=0;j < entrys.size();j++){
                    DynamicObject entry=entrys.get(j);
                    if(entry.get("jrx_entryscore") != null){
                        entryscore=entryscore.add(new BigDecimal(entry.get("jrx_entryscore").toString()));
                    }
                }
                // Fails only when the header score is strictly lower. A score of 100 with entries
                // 40 and 70 gives 110, so the check fails; a total of exactly 100 passes.
                if(score.compareTo(entryscore) < 0){
                    this.getView().showErrorNotification("\u7f02\u6827\u5f7f\u951b\ufffd"+info.get("number")+",\u9352\u55d7\u7d8d\u9352\u55d7\ufffd\u714e\u608e\u7481\u2032\u7b09\u934f\u4f7d\ue18f\u74d2\u546d\u56ad\u741b\u3125\u3054\u9352\u55d7\ufffd\ufffd.");
                    // The loop goes on after a cancel, so every failing bill shows its own
                    // notification with its number.
                    e.setCancel(true);
                }
            }
        }
    }

}
