/*
 * Turns the Base64 payload of each processed record into a new sourcing bill once the purchasesync
 * operation has finished its transaction. onPreparePropertys makes sure jrx_content is loaded.
 * afterExecuteOperationTransaction decodes that content as JSON and fills header fields from
 * biaoduaninfo, one award row per shoubiaoinfo item and one supplier row per gysinfo item. It then
 * copies header data and material, service, work, project or asset rows from the requisition whose
 * number the award rows carry, looking first in jrx_purreqbill and only if nothing matches in
 * jrx_assetpurreqbill. Each bill is saved on its own, and the first exception stops the remaining
 * records and is rethrown as a RuntimeException.
 */
package com.torvilix.cbc.purreq.oppplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Base64;
import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Operation plugin with no instance state, so each call builds its bills only from the event's
 * data entities and the records it loads.
 */
public class PurPacketRelayOp extends AbstractOperationServicePlugIn {
	// 日志记录
	private static Log log = LogFactory.getLog(PurPacketRelayOp.class);
	/**
	 * Runs after the operation's transaction and acts only for purchasesync; records with empty
	 * jrx_content are skipped without creating anything.
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		String key = e.getOperationKey();
		try {
			// Any other operation key passes through untouched, so the plugin can be bound to
			// several operations and still act on only this one.
			if ("purchasesync".equals(key)) {
				log.info("中车购采购寻源接口同步");
				DynamicObject[] entites = e.getDataEntities();
				for (DynamicObject entite : entites) {
					//报文内容不为空时处理
					if (StringUtils.isNotEmpty(entite.getString("jrx_content"))) {
						//解码
						String invalidBase64String = entite.getString("jrx_content");
						Base64.Decoder decoder = Base64.getDecoder();
						// Decoder.decode throws IllegalArgumentException on text that is not valid
						// Base64, and the catch below turns it into the sync failure.
						byte[] decodedBytes = decoder.decode(invalidBase64String);
						// The decoded bytes are turned into text with the JVM's default charset
						// before being parsed.
						String decodedString = new String(decodedBytes);
						// The payload must be a JSON object with biaoduaninfo, shoubiaoinfo and
						// gysinfo keys; if one of these is missing, the next call on it throws and
						// the whole sync fails.
						JSONObject jsonObject = JSONObject.parseObject(decodedString);
						//创建采购物料寻源单
						DynamicObject object = BusinessDataServiceHelper.newDynamicObject("jrx_purfindsourcebill");
						// The bill number comes from the code rule configured for the new bill's
						// entity type, evaluated against the still-empty bill.
						CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(object.getDataEntityType().getName(), object, null);
						String number = CodeRuleServiceHelper.getNumber(codeRule, object);
						//设置单据编号
						object.set("billno", number);
						//单据状态
						object.set("billstatus", "A");
						//解析中车购数据进单据中
						JSONObject biaoduaninfo = jsonObject.getJSONObject("biaoduaninfo");
						// Header fields come from the single biaoduaninfo object, and biaoduanname
						// fills both jrx_sourcename and jrx_bidname.
						object.set("jrx_biaoduanno", biaoduaninfo.getString("biaoduanno"));
						object.set("jrx_sourcename", biaoduaninfo.getString("biaoduanname"));
						// getDate converts the kaibiaodate value, and it stays null if the key is
						// absent.
						object.set("jrx_datefield", biaoduaninfo.getDate("kaibiaodate"));
						object.set("jrx_bidname", biaoduaninfo.getString("biaoduanname"));
						// Fixed defaults for every synced bill: not an external bid, with the
						// constant codes A and C for the platform and find-type fields.
						object.set("jrx_isoutbid", false);
						object.set("crrc_dzcgpt", "A");
						object.set("jrx_findtype", "C");
						//如果招标方式存在
						if (StringUtils.isNotEmpty(biaoduaninfo.getString("zhaobiaofangshi"))) {
							// The payload's bidding-method code is matched against jrx_pcnumber on
							// the jrx_purway base data.
							QFilter qFilter = new QFilter("jrx_pcnumber", "=", biaoduaninfo.getString("zhaobiaofangshi"));
							//查询拓展招标方式基础资料
							DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle("jrx_purway", qFilter.toArray());
							if (loadSingle != null) {
								// The value set here is only provisional: a requisition that has
								// its own jrx_purway replaces it further down.
								object.set("jrx_purway", loadSingle);
							}
						}
						//设置采购方式
						if (StringUtils.isNotEmpty(biaoduaninfo.getString("sourcingzhaobiaofangshi"))) {
							// The sourcing method is stored as the raw payload code, without going
							// through convertPurway.
							object.set("jrx_procuremethod", biaoduaninfo.getString("sourcingzhaobiaofangshi"));
						}
						//供货要求
						object.set("jrx_gkyq", biaoduaninfo.getString("gkyq"));
						//发定招标事项
						if ("1".equals(biaoduaninfo.getString("sourcingzhaobiaofangshi"))) {
							// jrx_fadingzbsx is "1" only when sourcingzhaobiaofangshi is exactly
							// "1"; a missing or empty code, or any other code, gives "0".
							object.set("jrx_fadingzbsx", "1");
						} else {
							object.set("jrx_fadingzbsx", "0");
						}
						//中标供应商
						String bidunit = "";
						//中标金额
						BigDecimal bigDecimal = new BigDecimal(BigInteger.ZERO);
						//解析寻源单中获取申请单号
						JSONArray shoubiaoinfos = jsonObject.getJSONArray("shoubiaoinfo");
						// bidunit, bigDecimal and billno are overwritten on each award row, so
						// after the loop they hold the last row's values; with an empty array they
						// stay "", zero and "".
						String billno = "";
						DynamicObjectCollection pritems = object.getDynamicObjectCollection("jrx_pritems");
						// Example: with two award rows won by suppliers X then Y, bidunit ends as
						// Y, and only Y's supplier row is marked as the winner below.
						for (Object shoubiaoinfo : shoubiaoinfos) {
							JSONObject shoubiao = new JSONObject();
							shoubiao = (JSONObject) shoubiaoinfo;
							log.info("采购寻源shoubiao" + shoubiao);
							bidunit = shoubiao.getString("zhongbiaodanweiname");
							// The winning amount is read as BigDecimal here for the supplier row,
							// while the award row stores the same field as a double.
							bigDecimal = shoubiao.getBigDecimal("zhongbiaototalprice");
							//新增物料寻源明细分录
							DynamicObject dynamicObject2 = pritems.addNew();
							//设置字段信息
							dynamicObject2.set("jrx_infobiaoduanno", shoubiao.getString("biaoduanno"));
							dynamicObject2.set("jrx_biaoduanname", shoubiao.getString("biaoduanname"));
							dynamicObject2.set("jrx_vitualproductcode", shoubiao.getString("vitualproductcode"));
							// The material link is set only when a jrx_standardmaterial with that
							// number exists; otherwise the row keeps no material and no
							// productname description.
							if (StringUtils.isNotEmpty(shoubiao.getString("productcode"))) {
								QFilter qFilter = new QFilter("number", "=", shoubiao.getString("productcode"));
								//查询中车物料基础资料
								DynamicObject single = BusinessDataServiceHelper.loadSingle("jrx_standardmaterial", "id", qFilter.toArray());
								if (single != null) {
									dynamicObject2.set("jrx_productcode", single);
									dynamicObject2.set("jrx_descriptionmaterial", shoubiao.getString("productname"));
								}
							}
							// A non-empty vitualproductcodetext overrides the productname
							// description set above.
							if (StringUtils.isNotEmpty(shoubiao.getString("vitualproductcodetext"))) {
								dynamicObject2.set("jrx_descriptionmaterial", shoubiao.getString("vitualproductcodetext"));
							}
							dynamicObject2.set("jrx_zhongbiaodanweiname", shoubiao.getString("zhongbiaodanweiname"));
							// Prices, quantity and tax rate are copied as doubles straight from
							// the award item.
							dynamicObject2.set("jrx_shoubiaounitprice", shoubiao.getDouble("shoubiaounitprice"));
							dynamicObject2.set("jrx_unshoubiaounitprice", shoubiao.getDouble("shoubiaounitpricenotax"));
							dynamicObject2.set("jrx_shoubiaonum", shoubiao.getDouble("shoubiaonum"));
							dynamicObject2.set("jrx_shoubiaoprice", shoubiao.getDouble("shoubiaoprice"));
							dynamicObject2.set("jrx_unshoubiaoprice", shoubiao.getDouble("shoubiaopricenotax"));
							dynamicObject2.set("jrx_shuilv", shoubiao.getDouble("shuilv"));
							dynamicObject2.set("jrx_bidmoney", shoubiao.getDouble("zhongbiaototalprice"));
							dynamicObject2.set("jrx_applyguid", shoubiao.getString("applyguid"));
							dynamicObject2.set("jrx_prlineitemguid", shoubiao.getString("prlineitemguid"));
							if (StringUtils.isNotEmpty(shoubiao.getString("productcommodityguid"))) {
								QFilter f1 = new QFilter("number", "=", shoubiao.getString("productcommodityguid"));
								//查询样品品类
								DynamicObject single1 = BusinessDataServiceHelper.loadSingle("jrx_samplecategory", "id,name", f1.toArray());
								if (single1 != null) {
									dynamicObject2.set("jrx_productcommodityguid", single1);
									dynamicObject2.set("jrx_productcommodity", single1.getString("name"));
								}
							}
							// Each row's applyno replaces the previous one, so the requisition
							// used later is the one named on the last award row.
							billno = shoubiao.getString("applyno");
						}
						//新增寻源单中供应商分录
						DynamicObjectCollection collection = object.getDynamicObjectCollection("jrx_bidentity");
						// One supplier row is added per gysinfo entry, whether or not a matching
						// bd_supplier record exists.
						JSONArray gysinfos = jsonObject.getJSONArray("gysinfo");
						for (Object gysinfo : gysinfos) {
							//创建寻源单中供应商分录表
							DynamicObject dynamicObject = collection.addNew();
							JSONObject gys = new JSONObject();
							gys = (JSONObject) gysinfo;
							log.info("采购寻源gys" + gys);
							//设置供应商信息
							dynamicObject.set("jrx_bidsupname", gys.getString("danweiname"));
							dynamicObject.set("jrx_socialcreditcode", gys.getString("unitorgnum"));
							dynamicObject.set("jrx_bidlinkman", gys.getString("lianxiren"));
							dynamicObject.set("jrx_bidphone", gys.getString("lianxirentel"));
							if (StringUtils.isNotEmpty(gys.getString("unitorgnum"))) {
								// Suppliers are matched by their unified social credit code; a
								// missing code or no match leaves jrx_bidsup empty but keeps the
								// typed-in name and contacts.
								QFilter qFilter = new QFilter("societycreditcode", "=", gys.getString("unitorgnum"));
								//查询供应商信息
								DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle("bd_supplier", qFilter.toArray());
								if (loadSingle != null) {
									dynamicObject.set("jrx_bidsup", loadSingle);
								}
							}
							// A supplier is flagged as the winner by exact name match against the
							// last award row's zhongbiaodanweiname, so two suppliers with that
							// name would both be flagged.
							if (bidunit.equals(gys.getString("danweiname"))) {
								dynamicObject.set("jrx_bidprice", bigDecimal);
								dynamicObject.set("jrx_bidresult", true);
							}
						}
						//设置中标单位和采购申请单
						object.set("jrx_bidsupselect", bidunit);
						object.set("jrx_purreq", billno);
						QFilter f2 = new QFilter("billno", "=", billno);
						log.info("采购寻源-采购申请单号"+billno);
						//查询采购申请单
						DynamicObject object1 = BusinessDataServiceHelper.loadSingle("jrx_purreqbill", f2.toArray());
						log.info("采购寻源-采购申请单号查询结果"+object1);
						if (object1 != null) {
							if (StringUtils.isNotEmpty(object1.getString("jrx_purtype"))) {
								// convertPurwayType maps A to A, B to B and C to D; any other code
								// yields an empty string.
								object.set("jrx_purtype", convertPurwayType(object1.getString("jrx_purtype")));
							}
							if (object1.getDynamicObject("jrx_purway") != null) {
								// A requisition's own purchase way takes priority over the one
								// found from the payload code.
								object.set("jrx_purway", object1.getDynamicObject("jrx_purway"));
							}
							if (StringUtils.isNotEmpty(object1.getString("jrx_pooledprocurement"))) {
								object.set("jrx_pooledprocurement", object1.getString("jrx_pooledprocurement"));
							}
							if (StringUtils.isNotEmpty(object1.getString("jrx_procurementlevel"))) {
								// The requisition's jrx_procurementlevel is stored in the bill's
								// jrx_typeofpurchase field.
								object.set("jrx_typeofpurchase", object1.getString("jrx_procurementlevel"));
							}
							//判断采购经办人是否存在
							if (object1.getDynamicObject("jrx_findingprogrammer") != null) {
								DynamicObject applicant = object1.getDynamicObject("jrx_findingprogrammer");
								//设置创建人
								object.set("creator", applicant);
								DynamicObjectCollection collection1 = applicant.getDynamicObjectCollection("entryentity");
								if (collection1 != null && !collection1.isEmpty()) {
									//设置寻源单组织
									object.set("org", collection1.get(0).getDynamicObject("dpt"));
								}
							} else {
								// Without a finding programmer, the user with this fixed number
								// becomes the creator; if no such user exists, creator and org
								// stay unset.
								QFilter qFilter = new QFilter("number", "=", "015500001194");
								//查询用户基础资料
								DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle("bos_user", qFilter.toArray());
								if (loadSingle != null) {
									object.set("creator", loadSingle);
									DynamicObjectCollection collection1 = loadSingle.getDynamicObjectCollection("entryentity");
									if (collection1 != null && !collection1.isEmpty()) {
										//设置寻源单组织
										object.set("org", collection1.get(0).getDynamicObject("dpt"));
									}
								}
							}
							if (object1.getDynamicObject("org") != null) {
								// Only the requisition org's name is stored, as text, not as a
								// reference.
								object.set("jrx_purreqorg", object1.getDynamicObject("org").getString("name"));
							}
							if (object1.getDynamicObject("creator") != null) {
								object.set("jrx_purchaseuser", object1.getDynamicObject("creator"));
							}
							//本次总额含税总额
							if (object1.getBigDecimal("jrx_thistotaltaxsum") != null) {
								object.set("jrx_findamountsum", object1.getBigDecimal("jrx_thistotaltaxsum"));
							}
							//物料信息
							DynamicObjectCollection collection2 = object.getDynamicObjectCollection("jrx_materialentity");
							DynamicObjectCollection collection3 = object1.getDynamicObjectCollection("jrx_materialentity");
							if (collection3 != null) {
								for (DynamicObject material : collection3) {
									DynamicObject dynamicObject = collection2.addNew();
									dynamicObject.set("jrx_platform", material.getString("jrx_platform"));
									dynamicObject.set("jrx_baiozunmaterial", material.getDynamicObject("jrx_baiozunmaterial"));
									dynamicObject.set("jrx_materialname", material.getString("jrx_materialname"));
									dynamicObject.set("jrx_model", material.getString("jrx_model"));
									dynamicObject.set("jrx_measureunit", material.getDynamicObject("jrx_measureunit"));
									// The unit name is read from jrx_measureunit, so each source
									// row needs a unit set.
									dynamicObject.set("jrx_unit", material.getDynamicObject("jrx_measureunit").getString("name"));
									// intValue drops the fraction, so a requisition quantity of
									// 2.7 is stored here as 2.
									dynamicObject.set("jrx_qty", material.getBigDecimal("jrx_qty").intValue());
									dynamicObject.set("jrx_mataxrate", material.getDynamicObject("jrx_mataxrate"));
									dynamicObject.set("jrx_sypinglei", material.getDynamicObject("jrx_sypinglei"));
									dynamicObject.set("jrx_nounitprice", material.getBigDecimal("jrx_nounitprice"));
									dynamicObject.set("jrx_unitprice", material.getBigDecimal("jrx_unitprice"));
									dynamicObject.set("jrx_budgetamount", material.getBigDecimal("jrx_budgetamount"));
									dynamicObject.set("jrx_mataxinclusive", material.getBigDecimal("jrx_mataxinclusive"));
									dynamicObject.set("jrx_mpurreqid", object1.getPkValue());
									dynamicObject.set("jrx_mentrypurreqid", material.getPkValue());
								}
							}
							//服务信息
							DynamicObjectCollection collection4 = object.getDynamicObjectCollection("jrx_serverentity");
							DynamicObjectCollection collection5 = object1.getDynamicObjectCollection("jrx_serverentity");
							if (collection5 != null) {
								for (DynamicObject server : collection5) {
									DynamicObject dynamicObject2 = collection4.addNew();
									dynamicObject2.set("jrx_platformnum", server.getString("jrx_platformnum"));
									dynamicObject2.set("jrx_busitype", server.getString("jrx_busitype"));
									dynamicObject2.set("jrx_standardmaterial", server.getDynamicObject("jrx_standardmaterial"));
									dynamicObject2.set("jrx_reqservertxt", server.getString("jrx_reqservertxt"));
									dynamicObject2.set("jrx_model1", server.getString("jrx_model1"));
									dynamicObject2.set("jrx_qty1", server.getBigDecimal("jrx_qty1").intValue());
									dynamicObject2.set("jrx_measureunit1", server.getDynamicObject("jrx_measureunit1"));
									dynamicObject2.set("jrx_setaxrate", server.getDynamicObject("jrx_setaxrate"));
									dynamicObject2.set("jrx_samplecategory", server.getDynamicObject("jrx_samplecategory"));
									dynamicObject2.set("jrx_nounitprice1", server.getBigDecimal("jrx_nounitprice1"));
									dynamicObject2.set("jrx_unitprice1", server.getBigDecimal("jrx_unitprice1"));
									dynamicObject2.set("jrx_budgetseramount", server.getBigDecimal("jrx_budgetseramount"));
									dynamicObject2.set("jrx_setaxinclusive", server.getBigDecimal("jrx_setaxinclusive"));
									dynamicObject2.set("jrx_spurreqid", object1.getPkValue());
									dynamicObject2.set("jrx_sentrypurreqid", server.getPkValue());
								}
							}
							//工程信息
							DynamicObjectCollection collection8 = object.getDynamicObjectCollection("jrx_workentity");
							DynamicObjectCollection collection9 = object1.getDynamicObjectCollection("jrx_workentry");
							if (collection9 != null) {
								for (DynamicObject work : collection9) {
									DynamicObject dynamicObject = collection8.addNew();
									dynamicObject.set("jrx_platformwork", work.getString("jrx_platformwork"));
									dynamicObject.set("jrx_workmaterial", work.getDynamicObject("jrx_workmaterial"));
									dynamicObject.set("jrx_workname", work.getString("jrx_workname"));
									dynamicObject.set("jrx_workmodel", work.getString("jrx_workmodel"));
									dynamicObject.set("jrx_workmeasure", work.getDynamicObject("jrx_workmeasure"));
									dynamicObject.set("jrx_workqty", work.getBigDecimal("jrx_workqty").intValue());
									dynamicObject.set("jrx_worktaxrate", work.getDynamicObject("jrx_worktaxrate"));
									dynamicObject.set("jrx_categorywork", work.getDynamicObject("jrx_categorywork"));
									dynamicObject.set("jrx_gcnounitprice", work.getBigDecimal("jrx_gcnounitprice"));
									dynamicObject.set("jrx_gcunitprice", work.getBigDecimal("jrx_gcunitprice"));
									dynamicObject.set("jrx_gcbudgetseramount", work.getBigDecimal("jrx_gcbudgetseramount"));
									dynamicObject.set("jrx_gctaxinclusive", work.getBigDecimal("jrx_gctaxinclusive"));
									dynamicObject.set("jrx_wpurreqid", object1.getPkValue());
									dynamicObject.set("jrx_wentrypurreqid", work.getPkValue());
								}
							}
							//获取标准定型
							object.set("jrx_ismodelpur", object1.getBoolean("jrx_ismodelpur"));
							//获取采购定型类型
							object.set("crrc_ismodelpurtype", object1.getString("crrc_ismodelpurtype"));
							//项目信息
							DynamicObjectCollection projectentry = object1.getDynamicObjectCollection("jrx_projectentry");
							// Project rows without jrx_projectinfo are skipped entirely, so they
							// add neither a project link nor their amount.
							if (projectentry != null) {
								//项目名称
								StringBuilder builder = new StringBuilder();
								//项目总额
								BigDecimal decimal = new BigDecimal(BigInteger.ZERO);
								DynamicObjectCollection collection6 = object.getDynamicObjectCollection("jrx_sourcebidprojects");
								for (DynamicObject project : projectentry) {
									DynamicObject projectinfo = project.getDynamicObject("jrx_projectinfo");
									if (projectinfo != null) {
										// Each project reference becomes a row of the multi-select
										// field jrx_sourcebidprojects through its fbasedataid
										// property.
										collection6.addNew().set("fbasedataid", projectinfo);
										if (project.getBigDecimal("jrx_pjamount") != null) {
											// Amounts are summed as BigDecimal, for example 100
											// and 250.5 give an item amount of 350.5; null amounts
											// are left out.
											decimal = decimal.add(project.getBigDecimal("jrx_pjamount"));
										}
										if (StringUtils.isNotEmpty(projectinfo.getString("name"))) {
											builder.append(projectinfo.getString("name"));
										}
									}
								}
								if (!collection6.isEmpty()) {
									// The single-value bid project is the first project added,
									// following the requisition's row order.
									object.set("jrx_bidproject", collection6.get(0).getDynamicObject("fbasedataid"));
								}
								// jrx_itemamount is written even when no project qualifies, and
								// then it is zero.
								object.set("jrx_itemamount", decimal);
							}
						} else {
							// Fallback for asset requisitions that use the same bill number; if
							// neither lookup matches, the bill is saved with only the payload
							// data.
							DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle("jrx_assetpurreqbill", f2.toArray());
							if (loadSingle != null) {
								// Asset requisitions always give purchase type C here, without
								// convertPurwayType.
								object.set("jrx_purtype", "C");
								if (loadSingle.getDynamicObject("jrx_purway") != null) {
									object.set("jrx_purway", loadSingle.getDynamicObject("jrx_purway"));
								}
								if (StringUtils.isNotEmpty(loadSingle.getString("jrx_procurement"))) {
									object.set("jrx_pooledprocurement", loadSingle.getString("jrx_procurement"));
								}
								if (StringUtils.isNotEmpty(loadSingle.getString("jrx_typeofpurchase"))) {
									object.set("jrx_typeofpurchase", loadSingle.getString("jrx_typeofpurchase"));
								}
								//判断采购经办人是否存在
								if (loadSingle.getDynamicObject("jrx_findingprogrammer") != null) {
									DynamicObject applicant = loadSingle.getDynamicObject("jrx_findingprogrammer");
									//设置创建人
									object.set("creator", applicant);
									DynamicObjectCollection collection1 = applicant.getDynamicObjectCollection("entryentity");
									if (collection1 != null && !collection1.isEmpty()) {
										//设置寻源单组织
										object.set("org", collection1.get(0).getDynamicObject("dpt"));
									}
								} else {
									// Same fixed-user fallback as for ordinary requisitions when
									// no finding programmer is set.
									QFilter qFilter = new QFilter("number", "=", "015500001194");
									//查询用户基础资料
									DynamicObject loadSingle1 = BusinessDataServiceHelper.loadSingle("bos_user", qFilter.toArray());
									if (loadSingle1 != null) {
										object.set("creator", loadSingle1);
										DynamicObjectCollection collection1 = loadSingle1.getDynamicObjectCollection("entryentity");
										if (collection1 != null && !collection1.isEmpty()) {
											//设置寻源单组织
											object.set("org", collection1.get(0).getDynamicObject("dpt"));
										}
									}
								}
								if (loadSingle.getDynamicObject("jrx_applydept") != null) {
									// For asset requisitions, the applying department's name takes
									// the place of the requisition org name.
									object.set("jrx_purreqorg", loadSingle.getDynamicObject("jrx_applydept").getString("name"));
								}
								if (loadSingle.getDynamicObject("jrx_applier") != null) {
									object.set("jrx_purchaseuser", loadSingle.getDynamicObject("jrx_applier"));
								}
								//工程固定资产采购申请
								if (loadSingle.getBigDecimal("jrx_sumamount") != null) {
									object.set("jrx_findamountsum", loadSingle.getBigDecimal("jrx_sumamount"));
								}
								//获取标准定型
								object.set("jrx_ismodelpur", loadSingle.getBoolean("jrx_ismodelpur"));
								//采购类型
								object.set("crrc_ismodelpurtype", loadSingle.getString("crrc_ismodelpurtype"));
								//资产信息
								DynamicObjectCollection collection6 = object.getDynamicObjectCollection("jrx_assetentry");
								// Each asset requisition row becomes one jrx_assetentry row, with
								// unit and user stored as name text next to the references.
								DynamicObjectCollection collection7 = loadSingle.getDynamicObjectCollection("jrx_assetpurreqentry");
								if (collection7 != null) {
									for (DynamicObject asset : collection7) {
										DynamicObject dynamicObject3 = collection6.addNew();
										dynamicObject3.set("jrx_gzplatform", asset.getString("jrx_platform"));
										dynamicObject3.set("jrx_wzxiaomucaigou", asset.getString("jrx_wzxiaomucaigou"));
										dynamicObject3.set("jrx_gzsypinglei", asset.getDynamicObject("jrx_sypinglei"));
										dynamicObject3.set("jrx_gzmaterial", asset.getDynamicObject("jrx_baiozunmaterial"));
										dynamicObject3.set("jrx_assetname", asset.getString("jrx_assetname"));
										dynamicObject3.set("jrx_assetmodel", asset.getString("jrx_model"));
										// The unit name and the user name at jrx_puruser are both
										// read through references, so each source row needs those
										// fields set.
										dynamicObject3.set("jrx_assetunit", asset.getDynamicObject("jrx_measureunit").getString("name"));
										// Unlike the other quantities, the asset quantity is
										// copied as a BigDecimal without truncation.
										dynamicObject3.set("jrx_assetqty", asset.getBigDecimal("jrx_qty"));
										dynamicObject3.set("jrx_gzmeasureunit", asset.getDynamicObject("jrx_measureunit"));
										dynamicObject3.set("jrx_taxrate", asset.getDynamicObject("jrx_taxrate"));
										dynamicObject3.set("jrx_assetclass", asset.getDynamicObject("jrx_assetclass"));
										dynamicObject3.set("jrx_assetremark", asset.getString("jrx_remark"));
										dynamicObject3.set("jrx_user", asset.getDynamicObject("jrx_puruser").getString("name"));
										dynamicObject3.set("jrx_gzsypinglei", asset.getDynamicObject("jrx_sypinglei"));
										dynamicObject3.set("jrx_gznounitprice", asset.getBigDecimal("jrx_nounitprice"));
										dynamicObject3.set("jrx_gzunitprice", asset.getBigDecimal("jrx_unitprice"));
										dynamicObject3.set("jrx_gzunamount", asset.getBigDecimal("jrx_unamount"));
										dynamicObject3.set("jrx_amount", asset.getBigDecimal("jrx_amount"));
									}
								}
							}
						}
						//设置寻源单为中车购源单
						object.set("jrx_issource", "A");
						//保存寻源单
						SaveServiceHelper.save(new DynamicObject[]{object});
					}
				}
			}
		} catch (Exception ex) {
			// Any failure in decoding, lookup or save stops processing of the remaining records
			// and is rethrown with the original cause, so bills saved for earlier records in the
			// loop stay saved.
			throw new RuntimeException("同步失败1", ex);
		}
	}
	/**
	 * 采购方式转换
	 */
	public String convertPurway(String key) {
		// Codes 1 to 4 map to themselves and 5, 6 and 7 all map to 4; any other code gives "". The
		// key must not be null, because switching on a null String throws NullPointerException.
		String value = "";
		switch (key) {
			case "1":
				value = "1";
				break;
			case "2":
				value = "2";
				break;
			case "3":
				value = "3";
				break;
			case "4":
				value = "4";
				break;
			case "5":
				value = "4";
				break;
			case "6":
				value = "4";
				break;
			case "7":
				value = "4";
				break;
		}
		return value;
	}
	/**
	 * 采购类型转换
	 */
	public String convertPurwayType(String key) {
		// Codes A and B pass through unchanged, C becomes D, and any other non-null code gives "".
		// A null key throws, which the caller avoids by checking for an empty value first.
		String value = "";
		switch (key) {
			case "A":
				value = "A";
				break;
			case "B":
				value = "B";
				break;
			case "C":
				value = "D";
				break;
		}
		return value;
	}

	/**
	 * Adds jrx_content to the fields loaded for the operation, so getString on it in
	 * afterExecuteOperationTransaction reads the stored payload.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("jrx_content");
	}
}
