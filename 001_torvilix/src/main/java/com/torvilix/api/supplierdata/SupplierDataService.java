/*
 * Receives one supplier record through a POST endpoint and creates or updates a bd_supplier entry
 * looked up by its social credit code, filling header fields and five child collections. The
 * request goes ahead only when at least one qualification row has status HG or HMD; otherwise it
 * returns a 500 code and message and changes no data. A new supplier takes every supplied field
 * and also gets a jrx_supplierreview bill built from the first row of several lists. An existing
 * supplier is overwritten only with non-null (mostly non-empty) values, and its qualification,
 * scale and certificate rows are matched by code, year and certificate code. Helpers turn
 * epoch-millisecond timestamps into dates, map a service-type code to a category letter, and pick
 * the scale row nearest the current year and the company-view row created earliest.
 */
package com.torvilix.api.supplierdata;

import com.huawei.shade.com.alibaba.fastjson.JSONObject;
import com.torvilix.api.incomeproject.IncomeProjectService;

import java.time.Year;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.validation.Valid;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.v2.fah.constant.enums.NotNull;

/**
 * Stateless API controller; the endpoint method and its helpers share only the static logger, so
 * one instance can serve concurrent requests.
 */
@ApiController(value = "crrc", desc = "生成一张供应商基础资")
public class SupplierDataService {
	/**
	 * Static logger used for status tracing and for the message of any caught exception.
	 */
	private final static Log logger = LogFactory.getLog(IncomeProjectService.class);

	/**
	 * Validates the request, decides create versus update, persists the supplier (and a review
	 * bill on create), and reports the outcome as code, desc and optional message in a JSON body.
	 */
	@ApiPostMapping(value = "/RequestSupplierData", desc = "生成一张供应商基础资")
	public CustomApiResult<@ApiResponseBody("ret") JSONObject> excute(
			@Valid @ApiRequestBody("生成一张供应商基础资") @NotNull SupplierDataModel map){
		// Filled by whichever branch runs and always returned wrapped in CustomApiResult.success,
		// so callers must read its code field ("200" or "500") to tell success from failure.
		JSONObject returnObj = new JSONObject(); // 前端返回内容
		try {
			// 只收集状态为合格(HG)或黑名单(HMD)的资质，重复的供应商状态去重只留下一个
			Map<String, String> hashMap = new HashMap<String, String>();
			// A null qualification list throws in the loop below; the catch block then turns it
			// into a 500 response whose message is the exception text.
			ArrayList<SupplyResourceEntry> ResourceEntry = map.getSupplyqua();
			// Example: rows with statuses HG, XYZ and HMD leave the map with keys HG and HMD; XYZ
			// is ignored and a second HG row replaces the stored display name.
			for (SupplyResourceEntry eachDate : ResourceEntry) {
				if (StringUtils.isNotEmpty(eachDate.getSupstatus())
						&& ("HG".equals(eachDate.getSupstatus())
						|| "HMD".equals(eachDate.getSupstatus()))) {
					logger.info("供应商单据状态" + eachDate.getSupstatus());
					hashMap.put(eachDate.getSupstatus(), eachDate.getSupstatusname());
				}
			}
			// This gate guards every write: with neither status present, nothing is loaded or
			// saved and the fixed rejection message is returned.
			if (hashMap.containsKey("HG")
					|| (hashMap.containsKey("HMD"))) {
				// The credit code is the only lookup key, so a null or different code leads to a
				// new supplier even when the number or name already exists.
				String creditcoding = map.getCreditcoding();
				//判断是否在供应商基础资料中（按统一社会信用代码）
				DynamicObject supplierDate = BusinessDataServiceHelper.loadSingle("bd_supplier",
						new QFilter[] { new QFilter("societycreditcode", "=", creditcoding) });
				// A null result means no supplier with this credit code exists, so a fresh entity
				// is built; the same null test later decides whether a review bill is created.
				if (supplierDate == null) {
					// New entity from the platform metadata; every child collection filled below
					// starts empty, so each incoming row becomes a new row.
					DynamicObject supplier = BusinessDataServiceHelper.newDynamicObject("bd_supplier");
					if (map.getNumber() != null) {
						supplier.set("number", map.getNumber()); //供应商编码
					}
					if (map.getName() != null) {
						supplier.set("name", map.getName());  //供应商全称
					}
					if (map.getLegalperson() != null) {
						supplier.set("artificialperson", map.getLegalperson());  //法人代表
					}
					if (map.getCreditcoding() != null) {
						supplier.set("societycreditcode", map.getCreditcoding()); // 社会统一信用代码
					}
					// Fixed attribute letter for suppliers created by this endpoint; the update
					// branch leaves this field as it is.
					supplier.set("jrx_supstate", "B");  // 供应商属性（固定：B-资质类）

					// ************ 管控上游信息**************
					if (map.getRycardGrouplevel() != null) {
						supplier.set("jrx_rycardgrouplevelnumbe", map.getRycardGrouplevel());  //RYC集团层级编码
					}
					if (map.getDisposalDate() != null) {
						supplier.set("jrx_disposaldate", convertLongToDate(map.getDisposalDate()));  //供应商处置日期
					}
					if (map.getRiskwarning() != null) {
						supplier.set("jrx_riskwarning", map.getRiskwarning()); //风险预警
					}
					// Data source is forced to A on both create and update so records from this
					// interface can be told apart.
					supplier.set("jrx_datasource", "A");  //数据来源
					if (map.getDisposalcauseblack() != null) {
						supplier.set("jrx_disposalcauseblack", map.getDisposalcauseblack()); // 处置原因-黑名单
					}
					if (map.getDisposalcauserisk() != null) {
						supplier.set("jrx_disposalcauserisk", map.getDisposalcauserisk());
					}
					if (map.getCountry() != null) {
						supplier.set("jrx_country", map.getCountry());
					}
					if (map.getMunicipality() != null) {
						supplier.set("jrx_municipality", map.getMunicipality());
					}
					if (map.getOfgform() != null) {
						supplier.set("jrx_ofgform", map.getOfgform());
					}
					if (map.getEnterpriselabel() != null) {
						supplier.set("jrx_enterpriselabel", map.getEnterpriselabel());
					}
					if (map.getIndustry() != null) {
						supplier.set("jrx_industry", map.getIndustry());
					}
					if (map.getBleffectivedate() != null) {//bil效期日起
						supplier.set("jrx_bleffectivedate", convertLongToDate(map.getBleffectivedate()));
					}
					if (map.getBlexpiringdate() != null) {//bil效期至
						supplier.set("jrx_blexpiringdate", convertLongToDate(map.getBlexpiringdate()));
					}
					if (map.getCurrency() != null) {//货币资金
						supplier.set("jrx_currency", map.getCurrency());
					}
					if (map.getRiskwarnexpiredate() != null) {
						supplier.set("jrx_riskwarnexpiredate", convertLongToDate(map.getRiskwarnexpiredate()));
					}
					if (map.getServicetypenumber() != null) {
						// convertType keeps only the first comma-separated code, so "SBL,GCL"
						// stores category C.
						supplier.set("jrx_supcategory", convertType(map.getServicetypenumber())); //供应商种类
					}
					if (map.getDebtratio() != null) {
						supplier.set("jrx_debtratio", map.getDebtratio());  //资产负债率
					}

					// ************ 常规信息**************
					if (map.getStreet() != null) {
						// On create, a non-null street is stored even when empty; the update
						// branch also requires it to be non-empty.
						supplier.set("bizpartner_address", map.getStreet()); //供应商地址
					}
					if (map.getEstablishmenttime() != null) {
						supplier.set("jrx_establishmenttime", convertLongToDate(map.getEstablishmenttime()));  //成立年限
					}
					// The same currency string fills the plain jrx_currency field above and is
					// used here as a name lookup into bd_currency; when no currency has that name,
					// curegcapital stays unset.
					if (map.getCurrency() != null) {
						QFilter qFilter = new QFilter("name", "=", map.getCurrency());
						DynamicObject object = BusinessDataServiceHelper.loadSingle("bd_currency", qFilter.toArray());
						if (object != null) { 
							supplier.set("curegcapital", object);  //注册币种
						}
					}
					if (map.getRegisteredcapital() != null) {
						supplier.set("regcapital", map.getRegisteredcapital());  //注册资本
					}

					// Status C and control strategy 5 are fixed for every supplier created here;
					// the update branch also forces status C but keeps the existing control
					// strategy.
					supplier.set("status", "C"); //单据状态(固定：C-已审核)
					supplier.set("ctrlstrategy", "5"); //受控类型(固定：5-全局受控)

					// HG wins over HMD: a request holding both statuses yields classification C
					// and enabled, and only a request with HMD alone gives classification G and
					// disabled.
					if(hashMap.containsKey("HG")){
						supplier.set("jrx_supclassification", "C"); //供应商分类(合并新旧值)
						supplier.set("enable", "1"); //禁用状态(启用)
					}else{
						supplier.set("jrx_supclassification", "G"); //供应商分类(合并新旧值)
						supplier.set("enable", "0"); //禁用状态(禁用
					}

					// Reference lookups by a fixed number; when a record is missing, the field is
					// simply left unset and the save still runs.
					QFilter qFilter = new QFilter("number", "=", "ZCGYS");
					DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle("bd_supplierstatus",
							qFilter.toArray());
					if (loadSingle != null)
						supplier.set("supplier_status", loadSingle); //本身供应商状态

					// The same organisation record fills both the creating and the owning
					// organisation.
					QFilter qFilter2 = new QFilter("number", "=", "IAM-0001-XXJS");
					DynamicObject single = BusinessDataServiceHelper.loadSingle("bos_org", qFilter2.toArray());
					
					if (single != null) {
						supplier.set("createorg", single);
						supplier.set("org", single);
					}
					// Nature of enterprise is resolved by display name, so the incoming text must
					// equal a jrx_natureofunit name exactly.
					if (map.getNatureenterprise() != null) {
						QFilter qFilter1 = new QFilter("name", "=", map.getNatureenterprise());
						DynamicObject natureofunit = BusinessDataServiceHelper.loadSingle("jrx_natureofunit",
								qFilter1.toArray());
						if (natureofunit != null)
							supplier.set("jrx_natureofunit", natureofunit); //企业性质
					}
					// Enterprise scale is matched on jrx_purchasenum rather than on number or
					// name.
					if (map.getEntscalenumber() != null) {
						DynamicObject enterpriseline = BusinessDataServiceHelper.loadSingle(
								"jrx_enterpriseline", new QFilter[] { new QFilter("jrx_purchasenum", "=", map.getEntscalenumber()) });
						if (enterpriseline != null) {
							supplier.set("jrx_enterpriseline", enterpriseline); //企业规模

						}
					}

					// Qualification rows: on create, every incoming row becomes a new child row,
					// including rows whose status failed the HG/HMD test.
					DynamicObjectCollection supplyresource = supplier.getDynamicObjectCollection("jrx_supplyresource");
					ArrayList<SupplyResourceEntry> supplyResourceEntry = map.getSupplyqua();
					for (SupplyResourceEntry eachDate : supplyResourceEntry) {
						DynamicObject addNew = supplyresource.addNew();
						// These six fields are copied unconditionally, so null values from the
						// request are stored as null on the new row.
						addNew.set("jrx_collectionmark", eachDate.getIscollectionmark());  //销售采集标示

						addNew.set("jrx_natureofsupplie", eachDate.getProductmodelnumber()); //供应物料性质
						addNew.set("jrx_manuf", eachDate.getManuf());  //制造厂
						addNew.set("jrx_registrationplace", eachDate.getRegistrationplace()); //注册地
						addNew.set("jrx_brands", eachDate.getBrands());  //品牌
						addNew.set("jrx_quastatus", eachDate.getQuastatus()); //资质证书状态
						//下面的字段不为空才存储
						if (eachDate.getQuanamecatnumber() != null && !(eachDate.getQuanamecatnumber()).isEmpty()) {
							addNew.set("jrx_quanamecatnumber", eachDate.getQuanamecatnumber());
						}
						if (eachDate.getQuanamecat() != null && !(eachDate.getQuanamecat()).isEmpty()) {
							addNew.set("jrx_quanamecat", eachDate.getQuanamecat());
						}
						if (eachDate.getIsquaunifiedauthentic() != null) {
							addNew.set("jrx_isquaunifiedauthentic", eachDate.getIsquaunifiedauthentic());
						}
						if (eachDate.getImportancedegree() != null && !(eachDate.getImportancedegree()).isEmpty()) {
							addNew.set("jrx_importancedegree", eachDate.getImportancedegree());
						}
						if (eachDate.getProductmodel() != null && !(eachDate.getProductmodel()).isEmpty()) {
							addNew.set("jrx_productmodel", eachDate.getProductmodel());
						}
						if (eachDate.getProductionsite() != null && !(eachDate.getProductionsite()).isEmpty()) {
							addNew.set("jrx_productionsite", eachDate.getProductionsite());
						}
						if (eachDate.getUncreditcode() != null && !(eachDate.getUncreditcode()).isEmpty()) {
							addNew.set("jrx_uncreditcode", eachDate.getUncreditcode());
						}

						// Only the file name of the first power-of-attorney attachment is kept;
						// any further attachments are dropped.
						if(eachDate.getPowerattorney() != null && (eachDate.getPowerattorney()).size()>0){
							addNew.set("jrx_powerattorney",eachDate.getPowerattorney().get(0).getFilename()); //授权书
						}

						if(eachDate.getAuthexpires() != null ){
							addNew.set("jrx_authexpires", convertLongToDate(eachDate.getAuthexpires())); //授权书有效期
						}

						// The Chinese status name shown on the row comes from the request, while
						// the HG/HMD code itself drives only the header classification.
						if (eachDate.getSupstatusname() != null && !(eachDate.getSupstatusname()).isEmpty()) {
							addNew.set("jrx_supstatusname", eachDate.getSupstatusname()); //资质证书状态-中文
						}
						if (eachDate.getCertificateexpirati() != null && !(eachDate.getCertificateexpirati()).isEmpty()) {
							addNew.set("jrx_certificateexpirati", eachDate.getCertificateexpirati()); //供应品资质证书状态
						}

						//有效期从和有效期止
						if (eachDate.getEffectdate() != null) {
							addNew.set("jrx_effectdate", convertLongToDate(eachDate.getEffectdate()));
						}
						if (eachDate.getExpiratdate() != null) {
							addNew.set("jrx_expiratdate", convertLongToDate(eachDate.getExpiratdate()));
						}
					}

					// A null company-view list is replaced by an empty one so the loop simply adds
					// no rows; the scale, contact and certificate lists below are handled the same
					// way.
					DynamicObjectCollection supplyresourceentry = supplier
							.getDynamicObjectCollection("jrx_supplyresourceentry");
					ArrayList<CompanyViewEntry> companyViewEntry = map.getCorporateview() != null ? map.getCorporateview() : new ArrayList<CompanyViewEntry>();
					for (CompanyViewEntry eachDate : companyViewEntry) {
						DynamicObject addNew = supplyresourceentry.addNew();
						addNew.set("jrx_rycardcorporation", eachDate.getRycardCorporation());

						// Every date field here goes through convertLongToDate, so a null
						// timestamp stores null instead of throwing.
						addNew.set("jrx_disposaltodate", convertLongToDate(eachDate.getViewDisposalDate()));  //供应商处置日期
						addNew.set("jrx_comdimstatename", eachDate.getComdimstatename());  //供应商处置状态-中文
						addNew.set("jrx_disposalcausesubry", eachDate.getDisposalcausesubry()); //处置原因-子公司
						addNew.set("jrx_viewcreatedate", convertLongToDate(eachDate.getViewcreatedate())); //创建日期
						addNew.set("jrx_auditdate", convertLongToDate(eachDate.getAuditdate())); //审核日期

						addNew.set("jrx_addblackdate", convertLongToDate(eachDate.getAddblackdate())); //加入黑名单日期
						addNew.set("jrx_rycardcorpupdate", convertLongToDate(eachDate.getRycardCorpupdate())); //RYC公司ID更新日期
						//风险评级
						if (eachDate.getGradename() != null && !(eachDate.getGradename()).isEmpty()) {
							addNew.set("jrx_gradename", eachDate.getGradename());
						}
						if (eachDate.getGradeupdatedate() != null) {
							addNew.set("jrx_gradeupdatedate", convertLongToDate(eachDate.getGradeupdatedate()));
						}

					}

					// Scale rows are copied one to one; the header-level asset and revenue figures
					// are taken separately from the row nearest the current year.
					DynamicObjectCollection supplierscale = supplier.getDynamicObjectCollection("jrx_supplierscale");
					ArrayList<SupplierScaleEntry> supplierScaleEntry = map.getSupplierscale() != null ? map.getSupplierscale() : new ArrayList<SupplierScaleEntry>();
					for (SupplierScaleEntry eachDate : supplierScaleEntry) {
						DynamicObject addNew = supplierscale.addNew();
						// Total assets go into jrx_enterprise and total sales into
						// jrx_decimalfield.
						addNew.set("jrx_enterprise", eachDate.getTotalassets());
						addNew.set("jrx_decimalfield", eachDate.getTotalsales());
						addNew.set("jrx_totalprofit", eachDate.getTotalprofit());
						addNew.set("jrx_staffpersion", eachDate.getTotalemployees());
						addNew.set("jrx_annualinfo", eachDate.getAnnualinfo());
						addNew.set("jrx_assetliability", eachDate.getAssetliability()); //资产负债率
						addNew.set("jrx_fixedassets", eachDate.getFixedassets());  //固定资产
					}

					DynamicObjectCollection linkmancontacts = supplier.getDynamicObjectCollection("jrx_linkmancontacts");
					ArrayList<LinkmanContactsEntry> LinkmanContactsEntry = map.getContactperson() != null ? map.getContactperson() : new ArrayList<LinkmanContactsEntry>();
					for (LinkmanContactsEntry eachDate : LinkmanContactsEntry) {
						DynamicObject addNew = linkmancontacts.addNew();
						addNew.set("jrx_contact", eachDate.getContact());
						addNew.set("jrx_contactposition", eachDate.getContactposition());
						addNew.set("jrx_phonenumber", eachDate.getPhone());
						addNew.set("jrx_email", eachDate.getEmail());
						addNew.set("jrx_contacttype", eachDate.getContacttype());
					}

					// Certificate rows; like the qualification rows, only the first attached file
					// name is stored.
					DynamicObjectCollection systemproducts = supplier.getDynamicObjectCollection("jrx_systemproducts");
					ArrayList<SystemProductsEntry> SystemProductsEntry = map.getQuacertificate() != null ? map.getQuacertificate() : new ArrayList<SystemProductsEntry>();
					for (SystemProductsEntry eachDate : SystemProductsEntry) {
						DynamicObject addNew = systemproducts.addNew();
						addNew.set("jrx_certtype", eachDate.getCerttype());
						addNew.set("jrx_quaname", eachDate.getQuaname());  //证书名称
						addNew.set("jrx_quacode", eachDate.getQuacode());  //证书编码
						// 只取第一个附件
						if(eachDate.getFiles() != null && (eachDate.getFiles()).size()>0){
							addNew.set("jrx_filename",eachDate.getFiles().get(0).getFilename()); //附件
						}
						addNew.set("jrx_effectivedate", convertLongToDate(eachDate.getEffectivedate())); //有效期从
						addNew.set("jrx_expirationdate", convertLongToDate(eachDate.getExpirationdate())); //有效期止
					}


					//单独管控最近年度的企业规模
					SupplierScaleEntry object = this.getMostRecentYearObject(map.getSupplierscale());
					// The most recent scale row feeds the header totals only when its values are
					// non-null and non-zero, so a zero total never overwrites a default. A
					// non-numeric year makes the helper throw, which skips the save and returns
					// 500.
					if (object != null) {
						if (object.getTotalassets() != null && object.getTotalassets().doubleValue() != 0) {
							supplier.set("jrx_property", object.getTotalassets());
						}
						if (object.getTotalsales() != null && object.getTotalsales().doubleValue() != 0) {
							supplier.set("jrx_oldrevenue", object.getTotalsales());
						}
					}
					//针对准入日期的
					CompanyViewEntry tmpobjt = this.getEarliestObject(map.getCorporateview());
					// Admission date is the earliest non-zero creation timestamp among the
					// company-view rows; with none, the field stays unset.
					if (tmpobjt != null) {
						supplier.set("jrx_admittance", convertLongToDate(tmpobjt.getViewcreatedate()));
					}
					// Single save for the new supplier; the review bill is saved separately
					// afterwards, so a failure there leaves the supplier already stored.
					SaveServiceHelper.save(new DynamicObject[] { supplier });
				} else {
					//已存在则更新，分录按编码匹配已有行
					Map<String, DynamicObject> map2 = new HashMap<>();
					// Lookup maps from existing child rows: map2 keys qualification rows by
					// category number, map3 keys scale rows by year text, and map4 keys
					// certificate rows by certificate code.
					Map<String, DynamicObject> map3 = new HashMap<>();
					Map<String, DynamicObject> map4 = new HashMap<>();
					
					
					//供应物料性质和管控上游信息的
					DynamicObjectCollection supplyresource = supplierDate.getDynamicObjectCollection("jrx_supplyresource");// 供应资源
					// Rows with an empty key are left out of the map, so they can never be matched
					// and incoming rows with the same empty key are appended. If two existing rows
					// share a key, the later one is the one updated.
					if (supplyresource.size() > 0) {
						for (DynamicObject supplyre : supplyresource) {
							if (StringUtils.isNotEmpty(supplyre.getString("jrx_quanamecatnumber"))) {
								map2.put(supplyre.getString("jrx_quanamecatnumber"), supplyre);
							}
						}
					}
					//企业规模的
					DynamicObjectCollection supplierscale = supplierDate.getDynamicObjectCollection("jrx_supplierscale"); 
					// Scale rows are matched by their year string, so an incoming row for a year
					// already present overwrites that row instead of adding a duplicate.
					if (supplierscale.size() > 0) {
						for (DynamicObject supplier : supplierscale) {
							if (StringUtils.isNotEmpty(supplier.getString("jrx_annualinfo"))) {
								map3.put(supplier.getString("jrx_annualinfo"), supplier);
							}
						}
					}
					//系统资质的
					DynamicObjectCollection systemproducts = supplierDate.getDynamicObjectCollection("jrx_systemproducts"); // 供应商系统资质
					// Certificate rows are matched by certificate code in the same way.
					if (systemproducts.size() > 0) {
						for (DynamicObject system : systemproducts) {
							if (StringUtils.isNotEmpty(system.getString("jrx_quacode"))) {
								map4.put(system.getString("jrx_quacode"), system);
							}
						}
					}

					// Header strings are written only when non-null and non-empty, so an omitted
					// field keeps the stored value; fields checked only for null can still be
					// overwritten with an empty string.
					if (map.getNumber() != null && !(map.getNumber()).isEmpty()) {
						supplierDate.set("number", map.getNumber());		
					}
					if (map.getName() != null && !(map.getName()).isEmpty()) {
						supplierDate.set("name", map.getName());  //供应商全称
					}
					if (map.getLegalperson() != null && !(map.getLegalperson()).isEmpty()) {
						supplierDate.set("artificialperson", map.getLegalperson());  //法人代表
					}
					if (map.getCreditcoding() != null && !(map.getCreditcoding()).isEmpty()) {
						supplierDate.set("societycreditcode", map.getCreditcoding()); // 社会统一信用代码
					}

					// ************ 管控上游信息**************
					if (map.getRycardGrouplevel() != null && !(map.getRycardGrouplevel()).isEmpty()) {
						supplierDate.set("jrx_rycardgrouplevelnumbe", map.getRycardGrouplevel());  //RYC集团层级编码
					}					

					// Dates and the remaining passthrough fields need only be non-null to replace
					// the stored value.
					if (map.getDisposalDate() != null ) {
						supplierDate.set("jrx_disposaldate", convertLongToDate(map.getDisposalDate()));  //供应商处置日期
					}
					if (map.getRiskwarning() != null && !(map.getRiskwarning()).isEmpty()) {
						supplierDate.set("jrx_riskwarning", map.getRiskwarning()); //风险预警
					}
					supplierDate.set("jrx_datasource", "A");  //数据来源
					if (map.getDisposalcauseblack() != null ) {
						supplierDate.set("jrx_disposalcauseblack", map.getDisposalcauseblack()); // 处置原因-黑名单
					}
					if (map.getDisposalcauserisk() != null ) {
						supplierDate.set("jrx_disposalcauserisk", map.getDisposalcauserisk());
					}
					if (map.getCountry() != null ) {
						supplierDate.set("jrx_country", map.getCountry());
					}
					if (map.getMunicipality() != null ) {
						supplierDate.set("jrx_municipality", map.getMunicipality());
					}
					if (map.getOfgform() != null ) {
						supplierDate.set("jrx_ofgform", map.getOfgform());
					}
					if (map.getEnterpriselabel() != null ) {
						supplierDate.set("jrx_enterpriselabel", map.getEnterpriselabel());
					}
					if (map.getIndustry() != null ) {
						supplierDate.set("jrx_industry", map.getIndustry());
					}
					if (map.getBleffectivedate() != null ) {//bil效期日起
						supplierDate.set("jrx_bleffectivedate", convertLongToDate(map.getBleffectivedate()));
					}
					if (map.getBlexpiringdate() != null ) {//bil效期至
						supplierDate.set("jrx_blexpiringdate", convertLongToDate(map.getBlexpiringdate()));
					}
					if (map.getCurrency() != null ) {//货币资金
						supplierDate.set("jrx_currency", map.getCurrency());
					}
					if (map.getRiskwarnexpiredate() != null ) {
						supplierDate.set("jrx_riskwarnexpiredate", convertLongToDate(map.getRiskwarnexpiredate()));
					}
					if (map.getServicetypenumber() != null && !(map.getServicetypenumber()).isEmpty()) {
						supplierDate.set("jrx_supcategory", convertType(map.getServicetypenumber())); //供应商种类
					}
					//供应商状态

					QFilter qFilter = new QFilter("number", "=", "ZCGYS");
					// Status and organisation are reapplied on every update with the same lookups
					// as on create.
					DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle("bd_supplierstatus",
							qFilter.toArray());
					if (loadSingle != null)
						supplierDate.set("supplier_status", loadSingle); //本身供应商状态
					QFilter qFilter2 = new QFilter("number", "=", "IAM-0001-XXJS");
					DynamicObject single = BusinessDataServiceHelper.loadSingle("bos_org", qFilter2.toArray());
					if (single != null) {
						supplierDate.set("createorg", single);
						supplierDate.set("org", single);
					}
					// Classification and enabled flag are recomputed from this request's statuses
					// on each update, so an HMD-only request disables a supplier that was enabled
					// before.
					if(hashMap.containsKey("HG")){
						supplierDate.set("jrx_supclassification", "C"); //供应商分类(合并新旧值)
						supplierDate.set("enable", "1"); //禁用状态(启用)
					}else{
						supplierDate.set("jrx_supclassification", "G"); //供应商分类(合并新旧值)
						supplierDate.set("enable", "0"); //禁用状态(禁用
					}
					// Status is forced to C on update as well, even if the stored record had
					// another status.
					supplierDate.set("status", "C"); //单据状态(固定：C-已审核)

					// ************ 常规信息**************
					if (map.getDebtratio() != null) {
						supplierDate.set("jrx_debtratio", map.getDebtratio());  //资产负债率
					}
					if (map.getStreet() != null && !(map.getStreet()).isEmpty()) {
						supplierDate.set("bizpartner_address", map.getStreet()); //供应商地址
					}

					if (map.getEstablishmenttime() != null) {
						supplierDate.set("jrx_establishmenttime", convertLongToDate(map.getEstablishmenttime()));  //成立年限
					}
					// As on create, the currency string is matched against bd_currency names and
					// ignored when no match exists.
					if (map.getCurrency() != null ) {
						QFilter qFilter1 = new QFilter("name", "=", map.getCurrency());
						DynamicObject object = BusinessDataServiceHelper.loadSingle("bd_currency", qFilter1.toArray());
						if (object != null) {
							supplierDate.set("curegcapital", object);  //注册币种
						}
					}
					if (map.getRegisteredcapital() != null && !(map.getRegisteredcapital()).isEmpty()) {
						supplierDate.set("regcapital", map.getRegisteredcapital());  //注册资本
					}

					if (map.getNatureenterprise() != null && !(map.getNatureenterprise()).isEmpty()) {
						QFilter qFilter4 = new QFilter("name", "=", map.getNatureenterprise());
						DynamicObject natureofunit = BusinessDataServiceHelper.loadSingle("jrx_natureofunit",
								qFilter4.toArray());
						if (natureofunit != null)
							supplierDate.set("jrx_natureofunit", natureofunit); //企业性质
					}
					if (map.getEntscalenumber() != null && !(map.getEntscalenumber()).isEmpty()) {
						DynamicObject enterpriseline = BusinessDataServiceHelper.loadSingle(
								"jrx_enterpriseline", new QFilter[] { new QFilter("jrx_purchasenum", "=", map.getEntscalenumber()) });
						if (enterpriseline != null) {
							supplierDate.set("jrx_enterpriseline", enterpriseline); //企业规模
						}
					}
					// ************ 供应商资质信息器**************
					if (map.getSupplyqua() != null && !(map.getSupplyqua()).isEmpty()) {
						// Only runs when the request has qualification rows; an empty list keeps
						// every stored row untouched.
						ArrayList<SupplyResourceEntry> supplyResourceEntry = map.getSupplyqua();
						for (SupplyResourceEntry eachDate : supplyResourceEntry) {
							DynamicObject addNew = null;
							// A null or unmatched category number falls through to a new row,
							// because map2 holds no null or empty keys.
							if (map2.containsKey(eachDate.getQuanamecatnumber())) {
								addNew = (map2.get(eachDate.getQuanamecatnumber()));
							} else {
								addNew = supplyresource.addNew();
							}

							// Every field below is written only when present, so a matched row
							// keeps its stored values for fields omitted from the request.
							if (eachDate.getIscollectionmark() != null) {
								addNew.set("jrx_collectionmark", eachDate.getIscollectionmark());  //销售采集标示
							}
							if (eachDate.getProductmodelnumber() != null && !(eachDate.getProductmodelnumber()).isEmpty()) {
								addNew.set("jrx_natureofsupplie", eachDate.getProductmodelnumber()); //供应物料性质
							}
							if (eachDate.getManuf() != null && !(eachDate.getManuf()).isEmpty()) {
								addNew.set("jrx_manuf", eachDate.getManuf());  //制造厂
							}
							if (eachDate.getRegistrationplace() != null && !(eachDate.getRegistrationplace()).isEmpty()) {
								addNew.set("jrx_registrationplace", eachDate.getRegistrationplace()); //注册地
							}
							if (eachDate.getBrands() != null && !(eachDate.getBrands()).isEmpty()) {
								addNew.set("jrx_brands", eachDate.getBrands());  //品牌
							}
							if (eachDate.getQuastatus() != null && !(eachDate.getQuastatus()).isEmpty()) {
								addNew.set("jrx_quastatus", eachDate.getQuastatus()); //资质证书状态
							}
							if (eachDate.getQuanamecatnumber() != null && !(eachDate.getQuanamecatnumber()).isEmpty()) {
								addNew.set("jrx_quanamecatnumber", eachDate.getQuanamecatnumber());
							}
							if (eachDate.getQuanamecat() != null && !(eachDate.getQuanamecat()).isEmpty()) {
								addNew.set("jrx_quanamecat", eachDate.getQuanamecat());
							}
							if (eachDate.getIsquaunifiedauthentic() != null) {
								addNew.set("jrx_isquaunifiedauthentic", eachDate.getIsquaunifiedauthentic());
							}
							if (eachDate.getImportancedegree() != null && !(eachDate.getImportancedegree()).isEmpty()) {
								addNew.set("jrx_importancedegree", eachDate.getImportancedegree());
							}
							if (eachDate.getProductmodel() != null && !(eachDate.getProductmodel()).isEmpty()) {
								addNew.set("jrx_productmodel", eachDate.getProductmodel());
							}
							if (eachDate.getProductionsite() != null && !(eachDate.getProductionsite()).isEmpty()) {
								addNew.set("jrx_productionsite", eachDate.getProductionsite());
							}
							if (eachDate.getUncreditcode() != null && !(eachDate.getUncreditcode()).isEmpty()) {
								addNew.set("jrx_uncreditcode", eachDate.getUncreditcode());
							}

							if(eachDate.getPowerattorney() != null && (eachDate.getPowerattorney()).size()>0){
								addNew.set("jrx_powerattorney",(eachDate.getPowerattorney()).get(0).getFilename()); //授权书
							}
							
							if(eachDate.getAuthexpires() != null ){
								addNew.set("jrx_authexpires", convertLongToDate(eachDate.getAuthexpires())); //授权书有效期
							}
							
							if (eachDate.getSupstatusname() != null && !(eachDate.getSupstatusname()).isEmpty()) {
								addNew.set("jrx_supstatusname", eachDate.getSupstatusname()); //资质证书状态-中文
							}
							if (eachDate.getCertificateexpirati() != null && !(eachDate.getCertificateexpirati()).isEmpty()) {
								addNew.set("jrx_certificateexpirati", eachDate.getCertificateexpirati()); //供应品资质证书状态
							}

							//有效期从和有效期止
							if (eachDate.getEffectdate() != null) {
								addNew.set("jrx_effectdate", convertLongToDate(eachDate.getEffectdate()));
							}
							if (eachDate.getExpiratdate() != null) {
								addNew.set("jrx_expiratdate", convertLongToDate(eachDate.getExpiratdate()));
							}
						}
					}

					// ************ 管控上游信息**************
					if (map.getCorporateview() != null && !(map.getCorporateview()).isEmpty()) {
						// Company-view rows are never matched to existing ones: each update
						// appends every incoming row, so sending the same rows twice doubles them.
						DynamicObjectCollection supplyresourceentry = supplierDate.getDynamicObjectCollection("jrx_supplyresourceentry");
						ArrayList<CompanyViewEntry> companyViewEntry = map.getCorporateview();
						for (CompanyViewEntry eachDate : companyViewEntry) {
							// New rows get only the fields that are present, since null dates and
							// empty strings are skipped.
							DynamicObject addNew = supplyresourceentry.addNew();
							if (eachDate.getRycardCorporation() != null && !(eachDate.getRycardCorporation()).isEmpty()) {
								addNew.set("jrx_rycardcorporation", eachDate.getRycardCorporation());
							}
							if (eachDate.getViewDisposalDate() != null) {
								addNew.set("jrx_disposaltodate", convertLongToDate(eachDate.getViewDisposalDate()));  //供应商处置日期
							}
							if (eachDate.getComdimstatename() != null && !(eachDate.getComdimstatename()).isEmpty()) {
								addNew.set("jrx_comdimstatename", eachDate.getComdimstatename());  //供应商处置状态-中文
							}
							if (eachDate.getDisposalcausesubry() != null && !(eachDate.getDisposalcausesubry()).isEmpty()) {
								addNew.set("jrx_disposalcausesubry", eachDate.getDisposalcausesubry()); //处置原因-子公司
							}

							if (eachDate.getViewcreatedate() != null) {
								addNew.set("jrx_viewcreatedate", convertLongToDate(eachDate.getViewcreatedate())); //创建日期
							}
							
							if (eachDate.getAuditdate() != null) {
								addNew.set("jrx_auditdate", convertLongToDate(eachDate.getAuditdate())); //审核日期
							}
							
							if (eachDate.getAddblackdate() != null) {
								addNew.set("jrx_addblackdate", convertLongToDate(eachDate.getAddblackdate())); //加入黑名单日期
							}
							if (eachDate.getRycardCorpupdate() != null) {
								addNew.set("jrx_rycardcorpupdate", convertLongToDate(eachDate.getRycardCorpupdate())); //RYC公司ID更新日期
							}
							//风险评级
							if (eachDate.getGradename() != null && !(eachDate.getGradename()).isEmpty()) {
								addNew.set("jrx_gradename", eachDate.getGradename());
							}
							if (eachDate.getGradeupdatedate() != null) {
								addNew.set("jrx_gradeupdatedate", convertLongToDate(eachDate.getGradeupdatedate()));
							}

						}
					}

					// ************ 企业规模**************
					if (map.getSupplierscale() != null && !(map.getSupplierscale()).isEmpty()) {
						// Scale rows are upserted by year: for example, incoming year "2023"
						// updates the stored "2023" row, while "2024" adds a new row.
						ArrayList<SupplierScaleEntry> supplierScaleEntry = map.getSupplierscale();
						for (SupplierScaleEntry eachDate : supplierScaleEntry) {
							DynamicObject addNew = null;
							if (map3.containsKey(eachDate.getAnnualinfo())) {
								addNew = (map3.get(eachDate.getAnnualinfo()));
							} else {
								addNew = supplierscale.addNew();
							}
							if (eachDate.getTotalassets() != null) {
								addNew.set("jrx_enterprise", eachDate.getTotalassets());
							}
							if (eachDate.getTotalsales() != null) {
								addNew.set("jrx_decimalfield", eachDate.getTotalsales());
							}
							if (eachDate.getTotalprofit() != null) {
								addNew.set("jrx_totalprofit", eachDate.getTotalprofit());
							}
							// A zero employee count is treated as absent and leaves the stored
							// value unchanged.
							if (eachDate.getTotalemployees() != 0) {
								addNew.set("jrx_staffpersion", eachDate.getTotalemployees());
							}
							if (eachDate.getAnnualinfo() != null && !(eachDate.getAnnualinfo()).isEmpty()) {
								addNew.set("jrx_annualinfo", eachDate.getAnnualinfo());
							}
							if (eachDate.getAssetliability() != null && !(eachDate.getAssetliability()).isEmpty()) {
								addNew.set("jrx_assetliability", eachDate.getAssetliability()); //资产负债率
							}
							// Fixed assets follow the same rule: null or zero keeps the stored
							// figure.
							if (eachDate.getFixedassets() != null && eachDate.getFixedassets().doubleValue() != 0) {
								addNew.set("jrx_fixedassets", eachDate.getFixedassets());  //固定资产
							}
						}
					}

					// ************ 联系人员**************
					if (map.getContactperson() != null && !(map.getContactperson()).isEmpty()) {
						// Contact rows are always appended, with no matching against existing
						// contacts.
						DynamicObjectCollection linkmancontacts = supplierDate.getDynamicObjectCollection("jrx_linkmancontacts");
						ArrayList<LinkmanContactsEntry> LinkmanContactsEntry = map.getContactperson();
						for (LinkmanContactsEntry eachDate : LinkmanContactsEntry) {
							DynamicObject addNew = linkmancontacts.addNew();
							if (eachDate.getContact() != null && !(eachDate.getContact()).isEmpty()) {
								addNew.set("jrx_contact", eachDate.getContact());
							}
							if (eachDate.getContactposition() != null && !(eachDate.getContactposition()).isEmpty()) {
								addNew.set("jrx_contactposition", eachDate.getContactposition());
							}
							if (eachDate.getPhone() != null && !(eachDate.getPhone()).isEmpty()) {
								addNew.set("jrx_phonenumber", eachDate.getPhone());
							}
							if (eachDate.getEmail() != null && !(eachDate.getEmail()).isEmpty()) {
								addNew.set("jrx_email", eachDate.getEmail());
							}
							if (eachDate.getContacttype() != null && !(eachDate.getContacttype()).isEmpty()) {
								addNew.set("jrx_contacttype", eachDate.getContacttype());
							}
						}
					}
					// ************ 系统资质**************
					if (map.getQuacertificate() != null && !(map.getQuacertificate()).isEmpty()) {
						ArrayList<SystemProductsEntry> SystemProductsEntry = map.getQuacertificate();
						for (SystemProductsEntry eachDate : SystemProductsEntry) {
							DynamicObject addNew = null;
							// A certificate whose code is already stored updates that row;
							// otherwise a new row is appended.
							if (map4.containsKey(eachDate.getQuacode())) {
								addNew = (map4.get(eachDate.getQuacode()));
							} else {
								addNew = systemproducts.addNew();
							}
							if (eachDate.getCerttype() != null) {
								addNew.set("jrx_certtype", eachDate.getCerttype());
							}
							if (eachDate.getQuaname() != null) {
								addNew.set("jrx_quaname", eachDate.getQuaname());  //证书名称
							}
							if (eachDate.getQuacode() != null) {
								addNew.set("jrx_quacode", eachDate.getQuacode());  //证书编码
							}

							// 只取第一个附件
							if(eachDate.getFiles() != null && (eachDate.getFiles()).size()>0){
								addNew.set("jrx_filename",eachDate.getFiles().get(0).getFilename()); //附件
							}

							if (eachDate.getEffectivedate() != null) {
								addNew.set("jrx_effectivedate", convertLongToDate(eachDate.getEffectivedate())); //有效期从
							}
							if (eachDate.getExpirationdate() != null) {
								addNew.set("jrx_expirationdate", convertLongToDate(eachDate.getExpirationdate())); //有效期止
							}
						}
					}

					//单独管控最近年度的企业规模
					SupplierScaleEntry object = this.getMostRecentYearObject(map.getSupplierscale());
					// Header totals are refreshed from the scale row nearest the current year,
					// whether or not that row was sent in this request.
					if (object != null) {
						if (object.getTotalassets() != null && object.getTotalassets().doubleValue() != 0) {
							supplierDate.set("jrx_property", object.getTotalassets());
						}
						if (object.getTotalsales() != null && object.getTotalsales().doubleValue() != 0) {
							supplierDate.set("jrx_oldrevenue", object.getTotalsales());
						}
					}

					//针对准入日期的
					CompanyViewEntry tmpobjt = this.getEarliestObject(map.getCorporateview());
					// Admission date is recomputed from this request's company-view rows only;
					// with no rows the stored date remains.
					if (tmpobjt != null) {
						supplierDate.set("jrx_admittance", convertLongToDate(tmpobjt.getViewcreatedate()));
					}

					// One save writes the header and all child collections changed above.
					SaveServiceHelper.save(new DynamicObject[] { supplierDate });
				}
				// 新建供应商时同时生成供应商审核单
				if (supplierDate == null) {
					// Reached only when no supplier existed before this request; updates never
					// create a review bill.
					DynamicObject supplierreview = BusinessDataServiceHelper.newDynamicObject("jrx_supplierreview");
					//设置是否为接口创建为是
					supplierreview.set("jrx_isinterfice", true);
					// 按编码规则生成单据编号
					String newNum = CodeRuleServiceHelper.getNumber("jrx_supplierreview", supplierreview, null);
					// The bill number comes from the code rule configured for jrx_supplierreview
					// and is set before the other fields.
					supplierreview.set("billno", newNum); // 单据编号

					// The review bill is stored already in status C, with data source A as on the
					// supplier.
					supplierreview.set("billstatus", "C");                   // 单据状态:
					supplierreview.set("jrx_datasource", "A");                   // 数据来源：固定：A-外部系统

					if (map.getName() != null) {  //供应商全称
						supplierreview.set("jrx_suppliername", map.getName());
					}
					if (map.getLegalperson() != null) { // 法定代表人
						supplierreview.set("jrx_representative", map.getLegalperson());
					}
					if (map.getServicetypenumber() != null) {

						supplierreview.set("jrx_suppliercategory", convertType(map.getServicetypenumber())); // 供应商类别
					}

					QFilter qFilter2 = new QFilter("number", "=", "IAM-0001-XXJS");

					DynamicObject single = BusinessDataServiceHelper.loadSingle("bos_org", qFilter2.toArray());
					if (single != null) {
						supplierreview.set("org", single);
					}
					if (map.getStreet() != null) {
						supplierreview.set("jrx_address", map.getStreet());     // 公司地址
					}
					if (map.getWhethermarket() != null) {       // 公开（是否上市）
						// Only the exact string "1" marks the company as listed (A); any other
						// non-null value gives B, and null leaves the field unset.
						if ("1".equals(map.getWhethermarket())) {
							supplierreview.set("jrx_publiclytradedcompa", "A");
						} else {
							supplierreview.set("jrx_publiclytradedcompa", "B");
						}
					}
					if (map.getEntscalenumber() != null) {
						DynamicObject enterpriseline = BusinessDataServiceHelper.loadSingle(
								"jrx_enterpriseline", new QFilter[] { new QFilter("jrx_purchasenum", "=", map.getEntscalenumber()) });
						if (enterpriseline != null) {
							supplierreview.set("jrx_enterpriseline", enterpriseline); //企业规模

						}
					}
					if (map.getNatureenterprise() != null) {
						QFilter qFilter5 = new QFilter("name", "=", map.getNatureenterprise());
						DynamicObject natureofunit = BusinessDataServiceHelper.loadSingle("jrx_natureofunit",
								qFilter5.toArray());
						if (natureofunit != null)
							supplierreview.set("jrx_natureofunit", natureofunit); // 企业性质
					}

					if (map.getCreditcoding() != null) {
						supplierreview.set("jrx_socialcode", map.getCreditcoding());    // 社会统一信用代码
					}
					if (map.getRegisteredcapital() != null) {
						supplierreview.set("jrx_registeredcapital", map.getRegisteredcapital());   // 注册资本
					}

					// The qualification list is non-null here, because the status check at the top
					// already iterated it. The scale and contact lists may be null and are
					// checked before use.
					ArrayList<SupplyResourceEntry> supplyResourceEntry = map.getSupplyqua();
					// An empty qualification list cannot reach here, because the status gate needs
					// at least one HG or HMD row, so index 0 always exists.
					if(supplyResourceEntry.size()>0){
						// The first row's material code is the category only when no service type
						// gave the category letter above.
						if (map.getServicetypenumber() == null) {
							supplierreview.set("jrx_suppliercategory", supplyResourceEntry.get(0).getProductmodelnumber());// 供应商类别
						}
						// Manufacturer, origin and brand come from the first qualification row
						// only, whatever its status.
						supplierreview.set("jrx_manufacturer", supplyResourceEntry.get(0).getManuf());		// 制造商
						supplierreview.set("jrx_placeoforigin", supplyResourceEntry.get(0).getRegistrationplace());		// 产地
						supplierreview.set("jrx_brand", supplyResourceEntry.get(0).getBrands());      // 品牌
					}


					ArrayList<SupplierScaleEntry> supplierScaleEntry = map.getSupplierscale();
					if(supplierScaleEntry != null && supplierScaleEntry.size()>0){
						// Unlike the supplier header, which uses the row nearest the current year,
						// the review bill takes its totals from the first scale row in request
						// order, even if they are null or zero.
						supplierreview.set("jrx_property", supplierScaleEntry.get(0).getTotalassets());// 总资产
						supplierreview.set("jrx_oldrevenue", supplierScaleEntry.get(0).getTotalsales());		// 上年营业收入
					}
					ArrayList<LinkmanContactsEntry> LinkmanContactsEntry = map.getContactperson();
					if(LinkmanContactsEntry != null && LinkmanContactsEntry.size()>0){
						// Contact details come from the first contact row only.
						supplierreview.set("jrx_contacts", LinkmanContactsEntry.get(0).getContact());// 联系人
						supplierreview.set("jrx_information", LinkmanContactsEntry.get(0).getPhone());// 联系方式
						supplierreview.set("jrx_email", LinkmanContactsEntry.get(0).getEmail());    // 联系人邮箱
						supplierreview.set("jrx_duty", LinkmanContactsEntry.get(0).getContactposition());   // 职务
					}
					// Saved after the supplier; if this save throws, the supplier is kept and the
					// caller still gets code 500.
					SaveServiceHelper.save(new DynamicObject[] { supplierreview });

				}

				// 提示前端保存成功
				returnObj.put("code", "200");
				// Success is reported only after every save in the chosen branch has returned.
				returnObj.put("desc", "接收成功");
			}else{
				//否则不处理，返回提示：只允许同步供应商状态为合格或黑名单的供应商
				returnObj.put("code", "500");
				// Rejection keeps the outer success wrapper; only the body's code and message show
				// that the request was refused.
				returnObj.put("desc", "接收失败");
				returnObj.put("message", "只允许同步供应商状态为合格或黑名单的供应商");
			}
		} catch (Exception e) {
			// Any exception, such as a null list or a non-numeric year, ends here; saves that
			// already finished are not rolled back by this method.
			returnObj.put("code", "500");
			returnObj.put("desc", "接收失败");
			returnObj.put("message", e.getMessage());
			// Logged at info level with only the message text, without a stack trace.
			logger.info("供应商" + e.getMessage());
		}
		// Both success and failure travel through this single return.
		return CustomApiResult.success(returnObj);
	}



	/**
	 * Null-tolerant converter used for every timestamp field, so callers can pass optional values
	 * without checking them first.
	 */
	public static Date convertLongToDate(Long timestamp) {
		if (timestamp == null) {
			return null;
		}
		// The value is read as milliseconds since the epoch: for example, 0 gives the epoch
		// instant and 86400000 one day later.
		return new Date(timestamp);
	}


	/**
	 * Maps the first service-type code in a comma-separated list to a category letter; callers
	 * check for null before calling, since a null argument would throw.
	 */
	public String convertType(String number) {

		// 使用正则表达式删除首尾逗号
		number = number.replaceAll("^,|,$", "");

		// 使用逗号进行分割
		String[] split = number.split(",");
		// Example: ",SBL,GCL," loses one leading and one trailing comma to become "SBL,GCL", and
		// key "SBL" yields "C".
		String key = split[0];

		// Unknown codes, and an empty input (which splits to a single empty key), return an empty
		// string, not null.
		String value = "";
		switch (key) {
			case "CPWZL":
				value = "A";
				break;
			case "JYFWL":
				value = "B";
				break;
			case "GCL":
				value = "E";
				break;
			case "SBL":
				value = "C";
				break;
			default:
				break;

		}
		return value;
	}

	/**
	 * Picks the scale row whose numeric year is closest to the current calendar year; null or
	 * empty input returns null.
	 */
	public SupplierScaleEntry getMostRecentYearObject(ArrayList<SupplierScaleEntry> objects) {
		if (objects == null || objects.isEmpty()) {
			return null;
		}

		// Depends on the server clock and default time zone, so the chosen row can change at the
		// turn of the year.
		int currentYear = Year.now().getValue(); // 获取当前年份
		// Distances are stored as negatives so that a larger value means closer; the -999 start
		// means a row is chosen only when its year is within 998 of the current year.
		int abs = -999;
		SupplierScaleEntry entry = null;
		for (SupplierScaleEntry obj : objects) {
			if(StringUtils.isNotEmpty(obj.getAnnualinfo())){
				// Rows with empty year text are skipped, but any other non-numeric text throws
				// NumberFormatException to the caller.
				int year = Integer.parseInt(obj.getAnnualinfo()); // 获取对象年份
				// Example with current year 2025: "2023" gives -2 and "2024" gives -1, so 2024
				// wins; "2026" also gives -1, and the earlier row keeps the tie because the test
				// is strict.
				int yearAbs = -Math.abs(year - currentYear); // 计算与当前年份的绝对年份差
				if (yearAbs > abs) {
					abs = yearAbs;
					entry = obj;
				}
			}

		}
		// Null when every row has an empty year or lies outside the 998-year window.
		return entry;
	}

	/**
	 * Returns the row with the earliest creation timestamp. Rows with a null or zero timestamp
	 * are skipped, and ties keep the first row. The result is null only when the list is empty
	 * or no row has a non-zero timestamp.
	 */
	public CompanyViewEntry getEarliestObject(ArrayList<CompanyViewEntry> objects) {
		if (objects == null || objects.isEmpty()) {
			return null;
		}

		// Kept null until the first row with a usable timestamp, so the first valid row is always
		// accepted.
		CompanyViewEntry entry = null;
		for (CompanyViewEntry obj : objects) {
			if(obj.getViewcreatedate() != null && obj.getViewcreatedate() != 0){
				// The strict less-than keeps the earlier row when two timestamps are equal.
				if (entry == null || obj.getViewcreatedate() < entry.getViewcreatedate()) {
					entry = obj;
				}
			}

		}
		return entry;
	}



}
