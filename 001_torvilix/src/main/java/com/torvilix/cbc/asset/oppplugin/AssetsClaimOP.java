/*
 * Keeps jrx_assetscards records in step with a claim bill across two operations. On audit,
 * endOperationTransaction stamps each bill with the current user and date and saves it. It then
 * updates the card linked in the header, and through updateassetscards the card of each
 * jrx_receivedetail row: it appends a jrx_userecord history row built from the card's old holder
 * and the bill's new one, and overwrites the card's holder fields. On updata, updata turns the
 * header asset fields into a new jrx_receivedetail row. onPreparePropertys lists the fields both
 * paths read.
 */
package com.torvilix.cbc.asset.oppplugin;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 服务名称：固定资产领用确认单
 */
public class AssetsClaimOP extends AbstractOperationServicePlugIn {
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // Operation keys other than audit and updata pass through with no effect.
        String operationKey = e.getOperationKey();
        if("audit".equals(operationKey)){
            // 获取操作的单据
            DynamicObject[] dyos = e.getDataEntities();
            // 获取当前登录人
            long id = RequestContext.get().getCurrUserId();
            // The current user is loaded once and shared by the whole batch, so bills audited
            // together all get the same handler.
            DynamicObject user = BusinessDataServiceHelper.loadSingle(id,"bos_user");
              for (DynamicObject dynamicObject : dyos){
                  //往领用单里面给值
                  dynamicObject.set("jrx_handler",user);
                  // The date is set before the card update below, so the later jrx_collectiondate
                  // check always passes on this path, and the history row gets this same
                  // timestamp.
                  dynamicObject.set("jrx_collectiondate",new Date());
                  //提交给领用单里面的值
                  SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                  //更新关联资产的字段
                  //关联资产卡片
                  if (dynamicObject.getDynamicObject("jrx_assetsnumber") != null){
                      // Only the linked card's primary key is taken from the bill. The full card,
                      // with its jrx_userecord entries, is reloaded so a row can be appended and
                      // saved.
                      String aid = dynamicObject.getDynamicObject("jrx_assetsnumber").getPkValue().toString();
                      DynamicObject asset = BusinessDataServiceHelper.loadSingle(aid,"jrx_assetscards");
                      // The history row reads the card's jrx_currentuser and jrx_userdepartment
                      // before the bill's values overwrite them further down; moving those
                      // asset.set calls above this block would record the new holder as the old
                      // one. Example: a card held by A in D1 and a bill naming B in D2 give the
                      // row usename A, omgdepartment D1, username B, orgdepartment D2, and the
                      // card ends up with B in D2.
                      DynamicObject addNew = asset.getDynamicObjectCollection("jrx_userecord").addNew();
                      //分录字段赋值
                      if (dynamicObject.get("jrx_collectiondate") != null){
                          addNew.set("jrx_usechangedate",dynamicObject.get("jrx_collectiondate"));
                      }
                      if (asset.get("jrx_currentuser") != null){
                          addNew.set("jrx_usename",asset.get("jrx_currentuser"));
                      }
                      if (asset.get("jrx_userdepartment") != null){
                          addNew.set("jrx_omgdepartment",asset.get("jrx_userdepartment"));
                      }
                      if (dynamicObject.get("jrx_currentuser") != null){
                          addNew.set("jrx_username",dynamicObject.get("jrx_currentuser"));
                      }
                      if (dynamicObject.get("jrx_application") != null){
                          addNew.set("jrx_orgdepartment",dynamicObject.get("jrx_application"));
                      }
                      // Both card-update paths write use type 1 on the row and jrx_enable 1 on the
                      // card, whatever the previous values were.
                      addNew.set("jrx_usetype","1");
                      if (dynamicObject.get("billno") != null){
                          addNew.set("jrx_usebillnumber",dynamicObject.get("billno"));
                      }
                      asset.set("jrx_enable","1");
                      // Each card field is copied only when the bill has a value, so a null on the
                      // bill keeps the card's existing value instead of clearing it.
                      if (dynamicObject.get("jrx_applicant") != null){
                          asset.set("jrx_administrator",dynamicObject.get("jrx_applicant"));
                      }
                      if (dynamicObject.get("jrx_currentuser") != null){
                          asset.set("jrx_currentuser",dynamicObject.get("jrx_currentuser"));
                      }
                      if (dynamicObject.get("jrx_application") != null){
                          asset.set("jrx_userdepartment",dynamicObject.get("jrx_application"));
                      }
                      if (dynamicObject.get("jrx_changedate") != null){
                          asset.set("jrx_changedate",dynamicObject.get("jrx_changedate"));
                      }
                      if (dynamicObject.get("jrx_content") != null){
                          asset.set("jrx_changecontent",dynamicObject.get("jrx_content"));
                      }
                      SaveServiceHelper.save(new DynamicObject[]{asset});
                  }
                  // Receive-detail cards are handled after the header card and separately from it.
                  // A card named in both places is loaded, given a history row and saved twice.
                  DynamicObjectCollection assetcard = dynamicObject.getDynamicObjectCollection("jrx_receivedetail");
                  for (DynamicObject entry : assetcard){
                      updateassetscards(dynamicObject,entry);
                  }
             }

        }else if("updata".equals(operationKey)){
            DynamicObject[] dyos = e.getDataEntities();
            updata(dyos);
        }

    }

    /**
     * Appends one jrx_receivedetail row to each bill that has a header asset number, copying the
     * header asset fields into the row, then saves the whole batch in one call.
     */
    private void updata(DynamicObject[] dyos){
        for (DynamicObject data : dyos){
            DynamicObjectCollection jrx_receivedetail = data.getDynamicObjectCollection("jrx_receivedetail");
                // ObjectUtils.isEmpty treats null and empty strings as empty, so a bill without a
                // header asset number gets no row but is still saved below. Existing rows are not
                // compared, so repeating updata with the same header appends the asset again.
                if (!ObjectUtils.isEmpty(data.get("jrx_assetnumbers"))){
                    DynamicObject addNew = jrx_receivedetail.addNew();
                    addNew.set("jrx_asset",data.get("jrx_assetnumbers"));
                    addNew.set("jrx_assetname",data.get("jrx_assetsnames"));
                    addNew.set("jrx_modelent",data.get("jrx_models"));
                    addNew.set("jrx_oldusersent",data.get("jrx_oldusers"));
                    addNew.set("jrx_currentuserent",data.get("jrx_currentuser"));
                    addNew.set("jrx_toconfigureent",data.get("jrx_toconfigure"));
                    addNew.set("jrx_purchasedateent",data.get("jrx_purchasedate"));
                }

        }
        if (dyos.length > 0){
            SaveServiceHelper.save(dyos);
        }
    }

    /**
     * Does the same card update as the header path in the audit branch, but for one receive-detail
     * row. The card is found by jrx_aseetnumber equal to the row's jrx_asset, and the new holder
     * comes from the row's jrx_currentuserent. Department, administrator, change date, content and
     * bill number still come from the bill header.
     */
    private void updateassetscards(DynamicObject data,DynamicObject ent){

        //根据分录字段查找相应固定资产卡片
        QFilter filter = new QFilter("jrx_aseetnumber","=",ent.get("jrx_asset"));
        // queryOne fetches only the id, and the full card is then loaded by that id so its entries
        // can be edited. When no card matches, the row is skipped without error.
        DynamicObject assetscards = QueryServiceHelper.queryOne("jrx_assetscards","id",filter.toArray());
      if (assetscards != null){
          DynamicObject asset = BusinessDataServiceHelper.loadSingle(assetscards.get("id"),"jrx_assetscards");
          // As in the audit branch, the history row is filled from the card before the card's own
          // fields are overwritten below, so the previous holder stays in the history.
          DynamicObject addNew = asset.getDynamicObjectCollection("jrx_userecord").addNew();
          //分录字段赋值
          if (data.get("jrx_collectiondate") != null){
              addNew.set("jrx_usechangedate",data.get("jrx_collectiondate"));
          }
          if (asset.get("jrx_currentuser") != null){
              addNew.set("jrx_usename",asset.get("jrx_currentuser"));
          }
          if (asset.get("jrx_userdepartment") != null){
              addNew.set("jrx_omgdepartment",asset.get("jrx_userdepartment"));
          }
          if (ent.get("jrx_currentuserent") != null){
              addNew.set("jrx_username",ent.get("jrx_currentuserent"));
          }
          if (data.get("jrx_application") != null){
              addNew.set("jrx_orgdepartment",data.get("jrx_application"));
          }
          addNew.set("jrx_usetype","1");
          if (data.get("billno") != null){
              addNew.set("jrx_usebillnumber",data.get("billno"));
          }
          asset.set("jrx_enable","1");
          if (data.get("jrx_applicant") != null){
              asset.set("jrx_administrator",data.get("jrx_applicant"));
          }
          if (ent.get("jrx_currentuserent") != null){
              asset.set("jrx_currentuser",ent.get("jrx_currentuserent"));
          }
          if (data.get("jrx_application") != null){
              asset.set("jrx_userdepartment",data.get("jrx_application"));
          }
          if (data.get("jrx_changedate") != null){
              asset.set("jrx_changedate",data.get("jrx_changedate"));
          }
          if (data.get("jrx_content") != null){
              asset.set("jrx_changecontent",data.get("jrx_content"));
          }
          SaveServiceHelper.save(new DynamicObject[]{asset});
      }
    }

    /**
     * Requests the header and jrx_receivedetail fields that both operation paths read or write, so
     * they are loaded on the data entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List fieldKeys = e.getFieldKeys() ;
        fieldKeys .add("billno");
        fieldKeys.add("jrx_assetsnumber");
        fieldKeys.add("jrx_applicant");
        // 当前申请单位ID
        fieldKeys.add("jrx_application");
        //JRX_CHANGEDATE
        fieldKeys.add("jrx_changedate");
        // JRX_CONTENT
        fieldKeys.add("jrx_content");
        // JRX_COLLECTIONDATE
        fieldKeys.add("jrx_collectiondate");
        // JRX_HANDLER
        fieldKeys.add("jrx_handler");
        // 当前使用人
        fieldKeys.add("jrx_currentuser");

        fieldKeys.add("jrx_receivedetail");
        // 分录-固定资产编号
        fieldKeys.add("jrx_asset");
        // jrx_assetname
        fieldKeys.add("jrx_assetname");
        //jrx_modelent
        fieldKeys.add("jrx_modelent");
        // 分录-原使用人
        fieldKeys.add("jrx_oldusersent");
        //JRX_CURRENTUSEREN
        fieldKeys.add("jrx_currentuserent");
        //JRX_TOCONFIGURE
        fieldKeys.add("jrx_toconfigureent");
        //jrx_purchasedateent
        fieldKeys.add("jrx_purchasedateent");

        fieldKeys.add("jrx_receivedetail");
        // 分录-固定资产编号
        fieldKeys.add("jrx_asset");
        // jrx_assetname
        fieldKeys.add("jrx_assetname");
        //jrx_modelent
        fieldKeys.add("jrx_modelent");
        // 分录-原使用人
        fieldKeys.add("jrx_oldusersent");
        //JRX_CURRENTUSEREN
        fieldKeys.add("jrx_currentuserent");
        //JRX_TOCONFIGURE
        fieldKeys.add("jrx_toconfigureent");
        //jrx_purchasedateent
        fieldKeys.add("jrx_purchasedateent");

        //估计残值
        fieldKeys.add("jrx_guzhikph");
        //固定资产编号
        fieldKeys.add("jrx_assetnumbers");
        // 固定资产名称
        fieldKeys.add("jrx_assetsnames");
        //型号规格
        fieldKeys.add("jrx_models");
        // 原使用人
        fieldKeys.add("jrx_oldusers");
        //购置时间
        fieldKeys.add("jrx_purchasedate");
        // 配置信息
        fieldKeys.add("jrx_toconfigure");
        // 当前使用人
        fieldKeys.add("jrx_currentuser");
    }
}
