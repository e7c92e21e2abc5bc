/*
 * Runs after the transfer bill's operation transaction ends and writes the bill's data onto asset
 * cards and claim bills. On "audit", each bill is stamped with the current user as receiver, that
 * user's first department and the current date, and is then saved. Next, the header asset card and
 * the card of each handover detail row get a new use record and updated holder fields, and
 * matching claim bills are flagged as transferred. "updata" appends a detail row built from the
 * header card. "record" resolves each detail row's asset number to a card and then runs the same
 * card update. onPreparePropertys lists the fields these steps read, so that they are loaded into
 * the data entities.
 */
package com.torvilix.cbc.asset.oppplugin;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

public class AssetsTransferOP extends AbstractOperationServicePlugIn {
	/**
	 * The operation key picks the work to do. The "audit" check stands apart from the
	 * "updata"/"record" chain, so with any one key at most one branch runs.
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		String operationKey = e.getOperationKey();
		if ("audit".equals(operationKey)) {
			// 更新固定资产卡片调拨信息
			DynamicObject[] dyos = e.getDataEntities();
			// 根据用户ID获取用户信息（当前用户）
			DynamicObject user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getUserId(), "bos_user");
			DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
			if (dyos.length > 0) {
				for (DynamicObject dynamicObject : dyos) {
					// Because jrx_undertaker is set here, the later undertaker checks on this bill
					// find it non-null, and the card's administrator becomes the current user.
					dynamicObject.set("jrx_undertaker", user);
					// The first row of the current user's entryentity gives the receiving
					// department, which is left empty when that user has no row there.
					dynamicObject.set("jrx_undertakeorg", entryentity.isEmpty() ? null : entryentity.get(0).get("dpt"));
					dynamicObject.set("jrx_transferdate", new Date());
					
					// The bill is saved once for each bill inside the loop, before any card is
					// touched, so the receiver, department and date are stored even when the bill
					// has no header card.
					SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
					
					// 反写固定资产卡片调拨信息
					if (dynamicObject.getDynamicObject("jrx_assetsnumber") != null) {
						// The card is reloaded in full by primary key so that its jrx_userecord
						// entries can be appended and the whole card saved.
						String aid = dynamicObject.getDynamicObject("jrx_assetsnumber").getPkValue().toString();
						DynamicObject asset = BusinessDataServiceHelper.loadSingle(aid, "jrx_assetscards");

						// 固定资产卡片使用记录字段赋值
						DynamicObjectCollection userecords = asset.getDynamicObjectCollection("jrx_userecord");
						// Every audit appends one new use-record row. Existing rows are kept.
						DynamicObject addNew = userecords.addNew();
						addNew.set("jrx_usechangedate", new Date());
						if (dynamicObject.get("jrx_returnee") != null) {
							addNew.set("jrx_usename", dynamicObject.get("jrx_returnee.name"));
						}
						if (dynamicObject.get("jrx_department") != null) {
							addNew.set("jrx_omgdepartment", dynamicObject.get("jrx_department"));
						}
						if (dynamicObject.get("jrx_undertaker") != null) {
							addNew.set("jrx_username", dynamicObject.get("jrx_undertaker.name"));
						}
						if (dynamicObject.get("jrx_undertakeorg") != null) {
							addNew.set("jrx_orgdepartment", dynamicObject.get("jrx_undertakeorg"));
						}
						// This is the same use type that updateassetscards marks as transfer-out.
						addNew.set("jrx_usetype", "2");
						if (dynamicObject.get("billno") != null) {
							addNew.set("jrx_usebillnumber", dynamicObject.get("billno"));
						}

						// 固定资产卡片调拨信息字段赋值
						asset.set("jrx_enable", "1");  //启用情况：使用
						if (dynamicObject.get("jrx_undertaker") != null) {
							asset.set("jrx_administrator", dynamicObject.get("jrx_undertaker"));
						}
						// On this header path the card's current user comes from the bill header,
						// while updateassetscards takes it from the detail row's
						// jrx_currentuserent.
						if (dynamicObject.get("jrx_currentuser") != null) {
							asset.set("jrx_currentuser", dynamicObject.get("jrx_currentuser"));
						}
						if (dynamicObject.get("jrx_undertakeorg") != null) {
							asset.set("jrx_userdepartment", dynamicObject.get("jrx_undertakeorg"));
						}
						if (dynamicObject.get("jrx_changedate") != null) {
							asset.set("jrx_changedate", dynamicObject.get("jrx_changedate"));
						}
						if (dynamicObject.get("jrx_changecontent") != null) {
							asset.set("jrx_changecontent", dynamicObject.get("jrx_changecontent"));
						}
						
						// 固定资产卡片单据保存
						SaveServiceHelper.save(new DynamicObject[] {asset});
					}

					// 回写领用单：调拨完成
					if (dynamicObject.get("jrx_usenumber") != null && dynamicObject.getString("jrx_usenumber").length() > 0) {
						QFilter type = new QFilter("billno", "=", dynamicObject.getString("jrx_usenumber"));
						// Only the bill number and the two flag fields are loaded. loadSingle
						// returns null when no claim matches, which the next check handles.
						DynamicObject assetsclaim = BusinessDataServiceHelper.loadSingle("jrx_assetsclaim", "billno,jrx_isreturn,jrx_istransfer", new QFilter[] {type});
						if (assetsclaim != null) {
							assetsclaim.set("jrx_istransfer", true);
							// 领用单保存
							SaveServiceHelper.save(new DynamicObject[] {assetsclaim});
						}
					}
					
					// Each handover detail row goes through updateassetscards, which also flags
					// the matching rows of claim bills.
					DynamicObjectCollection jrx_handoverdetail = dynamicObject.getDynamicObjectCollection("jrx_handoverdetail");
					for (DynamicObject handoverdetail : jrx_handoverdetail) {
						updateassetscards(dynamicObject,handoverdetail);
					}
				}
				
				
			}
		}
		
		if ("updata".equals(operationKey)) {
			DynamicObject[] dyos = e.getDataEntities();
			updata(dyos);
		}else if("record".equals(operationKey)) {
			DynamicObject[] dyos = e.getDataEntities();
			// 更新固定资产卡片调拨信息
			for (DynamicObject dynamicObject : dyos) {
				DynamicObjectCollection jrx_handoverdetail = dynamicObject.getDynamicObjectCollection("jrx_handoverdetail");
				for(DynamicObject handoverdetail: jrx_handoverdetail) {
					// ObjectUtils.isEmpty treats both null and an empty string as empty, so rows
					// without an asset number are skipped.
					if (!ObjectUtils.isEmpty(handoverdetail.get("jrx_asset"))) {
						QFilter filter = new QFilter("jrx_aseetnumber", "=", handoverdetail.get("jrx_asset"));
						// The first query fetches only the id of the card whose jrx_aseetnumber
						// equals the row's asset text. The card is then loaded in full, so the
						// reference set on the row is a complete object.
						DynamicObject jrx_assetscards = BusinessDataServiceHelper.loadSingle("jrx_assetscards", "id", filter.toArray());
						if (jrx_assetscards != null) {
							jrx_assetscards = BusinessDataServiceHelper.loadSingle(jrx_assetscards.get("id"),"jrx_assetscards");
							// The reference must be set before the call, because updateassetscards
							// reads jrx_assetsnumberent and does nothing when it is null.
							handoverdetail.set("jrx_assetsnumberent", jrx_assetscards);
							updateassetscards(dynamicObject,handoverdetail);
						}
					}
				}
			}
		}
	}
	
/**
 * For each bill that has a header card, appends one handover detail row and saves the bill. The
 * row copies the card's number and name, and takes the card's current user as the old user. It
 * also copies the bill's model, current user, disposal state and purchase date. Each run appends
 * another row.
 */
private void updata(DynamicObject[] dyos) {
		
		for (DynamicObject data : dyos) {
			DynamicObject jrx_assetsnumber = data.getDynamicObject("jrx_assetsnumber");
			if (jrx_assetsnumber!=null) {
				DynamicObjectCollection jrx_handoverdetail = data.getDynamicObjectCollection("jrx_handoverdetail");
				DynamicObject addNew = jrx_handoverdetail.addNew();
				addNew.set("jrx_assetsnumberent", jrx_assetsnumber);
				addNew.set("jrx_asset", jrx_assetsnumber.get("jrx_aseetnumber"));//固资编号
				addNew.set("jrx_assetname", jrx_assetsnumber.get("name"));//固资名称
				addNew.set("jrx_modelent", data.get("jrx_model"));//型号
				addNew.set("jrx_oldusersent", jrx_assetsnumber.get("jrx_currentuser"));
				addNew.set("jrx_currentuserent", data.get("jrx_currentuser"));
				addNew.set("jrx_disposeent", data.get("jrx_dispose"));
				addNew.set("jrx_purchasedateent", data.get("jrx_purchasedate"));//购置日期
				SaveServiceHelper.save(new DynamicObject[] {data});
			}
		}
	}
	
	/**
	 * Updates the card referenced by detail row ent. It appends a use record and refreshes the
	 * holder fields from bill data, saves the card, then flags the claim rows that hold the same
	 * asset. A row with no card reference is left alone.
	 */
	private void updateassetscards(DynamicObject data,DynamicObject ent) {
		if (ent.getDynamicObject("jrx_assetsnumberent") != null) {
			String aid = ent.getDynamicObject("jrx_assetsnumberent").getPkValue().toString();
			DynamicObject asset = BusinessDataServiceHelper.loadSingle(aid, "jrx_assetscards");

			// 固定资产卡片使用记录字段赋值
			DynamicObjectCollection userecords = asset.getDynamicObjectCollection("jrx_userecord");
			DynamicObject addNew = userecords.addNew();
			addNew.set("jrx_usechangedate", new Date());//使用调整日期
			if (data.get("jrx_returnee") != null) {
				addNew.set("jrx_usename", data.get("jrx_returnee.name"));//使用人
			}
			if (data.get("jrx_department") != null) {
				addNew.set("jrx_omgdepartment", data.get("jrx_department"));//部门
			}
			if (data.get("jrx_undertaker") != null) {
				addNew.set("jrx_username", data.get("jrx_undertaker.name"));//保管人
			}
			if (data.get("jrx_undertakeorg") != null) {
				addNew.set("jrx_orgdepartment", data.get("jrx_undertakeorg"));//部门
			}
			addNew.set("jrx_usetype", "2");//使用方式  调出
			if (data.get("billno") != null) {
				addNew.set("jrx_usebillnumber", data.get("billno"));//关联单据
			}

			// 固定资产卡片调拨信息字段赋值
			asset.set("jrx_enable", "1");  //启用情况：使用
			if (data.get("jrx_undertaker") != null) {
				asset.set("jrx_administrator", data.get("jrx_undertaker"));//管理员
			}
			// The new current user comes from the detail row, not from the bill header.
			if (ent.get("jrx_currentuserent") != null) {
				asset.set("jrx_currentuser", ent.get("jrx_currentuserent"));//当前使用人
			}
			if (data.get("jrx_undertakeorg") != null) {
				asset.set("jrx_userdepartment", data.get("jrx_undertakeorg"));//使用部门
			}
			if (data.get("jrx_changedate") != null) {
				asset.set("jrx_changedate", data.get("jrx_changedate"));//调拨日期
			}
			if (data.get("jrx_changecontent") != null) {
				asset.set("jrx_changecontent", data.get("jrx_changecontent"));//调拨内容
			}
			
			// 固定资产卡片单据保存
			SaveServiceHelper.save(new DynamicObject[] {asset});

			// 回写领用单：调拨完成
			String jrx_aseetnumber = ent.getDynamicObject("jrx_assetsnumberent").getString("jrx_aseetnumber");
			if (StringUtils.isNotEmpty(jrx_aseetnumber)) {
				
				// Only the detail rows of each matched claim that hold this asset are flagged.
				QFilter filter = new QFilter("jrx_receivedetail.jrx_asset", "=", jrx_aseetnumber);
				// load returns an array, which is empty when no claim matches. Only the detail
				// collection and its two fields are loaded.
				DynamicObject[] jrx_assetsclaim = BusinessDataServiceHelper.load("jrx_assetsclaim","jrx_receivedetail,jrx_asset,jrx_istransferent",filter.toArray());
				if (jrx_assetsclaim.length > 0) {
					for (DynamicObject assetsclaim : jrx_assetsclaim) {
						DynamicObjectCollection jrx_receivedetail = assetsclaim.getDynamicObjectCollection("jrx_receivedetail");
						for (DynamicObject receivedetail : jrx_receivedetail) {
							// Example: if a claim has rows for assets A001 and B002 and this card
							// is A001, only the A001 row gets jrx_istransferent set to true.
							if (jrx_aseetnumber.equals(receivedetail.getString("jrx_asset"))) {
								receivedetail.set("jrx_istransferent", true);
							}
						}
					}
					// All matched claims are written in one update call, after every row has been
					// flagged.
					SaveServiceHelper.update(jrx_assetsclaim);
				}
			}
		}
	}

	/**
	 * The keys added here are loaded into the operation's data entities, so that the getters used
	 * above return values. Both the header fields and the jrx_handoverdetail row fields are
	 * included.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("billno");
		//新增
		fieldKeys.add("jrx_assetsnumber"); //固定资产卡片
		fieldKeys.add("jrx_assetsname"); //固定资产卡片名称
		fieldKeys.add("jrx_model"); //固资型号
		fieldKeys.add("jrx_purchasedate");  //购置日期
		fieldKeys.add("jrx_dispose");  //处置状态
		fieldKeys.add("jrx_currentuser");  //当前使用人
		fieldKeys.add("jrx_undertaker"); //调入保管人
		fieldKeys.add("jrx_undertakeorg"); //调入保管部门
		fieldKeys.add("jrx_changedate"); //调拨时间
		fieldKeys.add("jrx_changecontent"); //调拨内容
		
		fieldKeys.add("jrx_transferdate"); //调拨日期
		fieldKeys.add("jrx_usenumber"); //关联领用单
		fieldKeys.add("jrx_currentuser"); //固定资产当前使用人
		fieldKeys.add("jrx_returnee");//使用人
		fieldKeys.add("jrx_department");//部门
		//表体
		fieldKeys.add("jrx_handoverdetail");// 单据体
		fieldKeys.add("jrx_assetsnumberent");// 固定资产卡片
		fieldKeys.add("jrx_asset");// 固资编号
		fieldKeys.add("jrx_assetname");// 固资名称
		fieldKeys.add("jrx_modelent");// 型号
		fieldKeys.add("jrx_oldusersent");// 当前使用人
		fieldKeys.add("jrx_currentuserent");// 使用人
		fieldKeys.add("jrx_disposeent");// 处置状态
		fieldKeys.add("jrx_purchasedateent");// 购置日期
		
		fieldKeys.add("jrx_handoverdetail");// 单据体
		fieldKeys.add("jrx_assetsnumberent");// 固定资产卡片
		fieldKeys.add("jrx_asset");// 固资编号
		fieldKeys.add("jrx_assetname");// 固资名称
		fieldKeys.add("jrx_modelent");// 型号
		fieldKeys.add("jrx_oldusersent");// 当前使用人
		fieldKeys.add("jrx_currentuserent");// 使用人
		fieldKeys.add("jrx_disposeent");// 处置状态
		fieldKeys.add("jrx_purchasedateent");// 购置日期
	}

}
