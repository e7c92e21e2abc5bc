/*
 * Maintains a score standard with parent rows in jrx_standardentry, each holding child rows in
 * jrx_standardsonentry. A new record defaults jrx_org to the creator's first department. Before
 * every operation, the header's jrx_text is copied into each parent row's jrx_entrytext. On save
 * or submit, the operation is cancelled if any child score is above its parent row's score, or if
 * the parent scores add up to more than the header jrx_score. After new rows are added, and
 * whenever one of four parent fields changes, parent values are copied down to the child rows.
 */
package com.torvilix.cbc.score.formplugin.edit;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description:积分标准统计基础数据维护表单插件
 */
public class ScoreStandardEditFormplugin  extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The creator is a user reference; when it is empty, no organization is defaulted.
        Object creatorobj = this.getModel().getValue("creator");
        if (creatorobj != null){
            DynamicObject creator = (DynamicObject) creatorobj;
            //获取当前用户默认组织信息
            // 创建一个查询过滤器
            QFilter filter = new QFilter("id", "=", creator.get("id"));

            // 加裁用户数据
            DynamicObject[] userinfoarray = BusinessDataServiceHelper.load("bos_user"
                    ,"entryentity.dpt",new QFilter[]{filter});
            // The user is loaded by id with only entryentity.dpt, and the first result is taken.
            DynamicObject userinfo = userinfoarray[0];

            //获取用户默认组织集合
            Object entryobj = userinfo.get("entryentity");
            if (entryobj != null){
                DynamicObjectCollection entrycol = (DynamicObjectCollection) entryobj;
                // Only the first department row is used. A user with no department rows leaves
                // jrx_org unset.
                if (entrycol.size() > 0){
                    //赋值默认组织
                    this.getModel().setValue("jrx_org",entrycol.get(0).get("dpt"));
                }
            }
        }


    }

    /**
     * @Description: 保存时提示-验证积分标准统计基础数据维护
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate source = (FormOperate) e.getSource();
        String key = source.getOperateKey();
        IDataModel model = this.getModel();
        DynamicObjectCollection entrys = model.getEntryEntity("jrx_standardentry");

        // This runs for every operation key, not only save or submit, so each row's jrx_entrytext
        // matches the header text before any operation goes ahead.
        for (int i = 0; i < entrys.size(); ++i) {
            model.setValue("jrx_entrytext", model.getValue("jrx_text"), i);
        }

        // Score checks apply only to the save and submit operations.
        if ("save".equals(key) || "submit".equals(key)) {
            Object score = model.getValue("jrx_score");
            DynamicObjectCollection entrycol = model.getEntryEntity("jrx_standardentry");
            BigDecimal entryscoresum = BigDecimal.ZERO ;
            // entryscoresum adds up the parent row scores. A null score counts as zero and is left
            // out of the sum.
            for (int i = 0; i < entrycol.size(); i++) {
                DynamicObject entry = entrycol.get(i);
                Object entryscore = entry.get("jrx_entryscore");
                BigDecimal entryscoremal = BigDecimal.ZERO ;
                if (entryscore != null){
                    entryscoremal = new BigDecimal(entryscore.toString());
                    entryscoresum = entryscoresum.add(new BigDecimal(entryscore.toString()));
                }
                DynamicObjectCollection soncol = entry.getDynamicObjectCollection("jrx_standardsonentry");
                BigDecimal sonscoresum = BigDecimal.ZERO ;
                for (int j = 0; j < soncol.size(); j++) {
                    DynamicObject sonentry = soncol.get(j);
                    DynamicObject sonparent = (DynamicObject) sonentry.getParent();
                    BigDecimal sonscore = BigDecimal.ZERO;
                    // A child score is read only when the child's parent object is this row;
                    // otherwise it stays zero.
                    if (entry.equals(sonparent)){
                        if (sonentry.get("jrx_sonscore") != null){
                            sonscore = new BigDecimal(sonentry.get("jrx_sonscore").toString());
                            sonscoresum = sonscoresum.add(new BigDecimal(sonentry.get("jrx_sonscore").toString()));
                        }
                    }
                    // BigDecimal compareTo returns 1 only for greater, so equal scores pass. Each
                    // child is checked alone: under a parent of 10, a child of 12 cancels, while
                    // children of 6 and 8 do not. Every child that fails shows its own
                    // notification.
                    if (sonscore.compareTo(entryscoremal) == 1){
                        this.getView().showErrorNotification("\u93b8\u56e8\u7223\u935a\u5d87\u041e\u9352\u55d7\u7d8d\u7ed7\ufffd" + (i+1) + "\u741b\u5c8b\u7d1d\u7487\u52eb\u578e\u93cd\u56e7\u566f\u701b\u612c\u578e\u8930\u66e0\ue0c7" + (j+1) + "\u741b\u5c8b\u7d30\u7487\u52eb\u578e\u93cd\u56e7\u566f\u701b\u612c\u578e\u8930\u66de\u578e\u934a\u95f4\u7b09\u934f\u4f7d\ue18f\u74d2\u546d\u56ad\u93b8\u56e8\u7223\u935a\u5d87\u041e\u9352\u55d7\u7d8d\u9352\u55d7\ufffd\ufffd.");
                        e.setCancel(true);
                    }
                }
            }
            // An empty header score counts as zero, so any positive sum of parent scores fails the
            // check below.
            BigDecimal dscore = BigDecimal.ZERO;
            if (score != null){
                dscore =new BigDecimal(score.toString());
            }
            // For example, a header of 100 with parent rows of 40 and 70 gives 110, which cancels;
            // a sum equal to 100 passes.
            if (dscore.compareTo(entryscoresum) < 0){
                this.getView().showErrorNotification("\u93b8\u56e8\u7223\u935a\u5d87\u041e\u9352\u55d7\u7d8d\u9352\u55d7\ufffd\u714e\u608e\u7481\u2032\u7b09\u934f\u4f7d\ue18f\u74d2\u546d\u56ad\u741b\u3125\u3054\u9352\u55d7\ufffd\ufffd.");
                e.setCancel(true);
            }
        }
    }

    /**
     * @Description: 新增行赋值-积分标准统计基础数据维护
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        FormOperate source = (FormOperate) e.getSource();
        String key = source.getOperateKey();
        IDataModel model = this.getModel();
        // All rows are rewritten, so the newly added row also gets the header text.
        if ("newentry".equals(key)){
            //新增行时积分条目赋快速收入到积分条目文本
            DynamicObjectCollection entrys = model.getEntryEntity("jrx_standardentry");
            for (int i = 0; i < entrys.size(); ++i) {
                model.setValue("jrx_entrytext", model.getValue("jrx_text"), i);
            }
        }
        if ("newsonentry".equals(key)){
            //新增子行时,将当前父行的条目信息带入子行
            int entryirow = model.getEntryCurrentRowIndex("jrx_standardentry");
            DynamicObject entry = model.getEntryEntity("jrx_standardentry").get(entryirow);
            model.setValue("jrx_sontext",entry.get("jrx_entrytext"));
            model.setValue("jrx_sonname",entry.get("jrx_name"));
            model.setValue("jrx_entrysonscore",entry.get("jrx_entryscore"));
            model.setValue("jrx_sonscoreway",entry.get("jrx_entryscoreway"));
        }
    }

    /**
     * @Description: 父行属性改变时,子行快速更新-积分标准统计基础数据维护
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        ChangeData[] changeSet = e.getChangeSet();
        String key = e.getProperty().getName();
        // Only the first change in the set is read, and its row index picks the parent row.
        ChangeData change = changeSet[0];
        // Only these four parent fields are mirrored into the child rows; changes to any other
        // field are ignored here.
        if (key.equals("jrx_entrytext") || key.equals("jrx_name") || key.equals("jrx_entryscore") || key.equals("jrx_entryscoreway")){
            int row = change.getRowIndex();
            DynamicObject entry = model.getEntryEntity("jrx_standardentry").get(row);
            DynamicObjectCollection soncol = entry.getDynamicObjectCollection("jrx_standardsonentry");
            for (int i = 0; i < soncol.size(); i++) {
                DynamicObject son = soncol.get(i);
                // Values are set straight on the child data objects rather than through the
                // model's setValue, so every child row of the changed parent is overwritten.
                son.set("jrx_sontext",entry.get("jrx_entrytext"));
                son.set("jrx_sonname",entry.get("jrx_name"));
                son.set("jrx_entrysonscore",entry.get("jrx_entryscore"));
                son.set("jrx_sonscoreway",entry.get("jrx_entryscoreway"));
            }
        }
    }
}
