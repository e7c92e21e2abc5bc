/*
 * Handles supplier admission review bills. Before the audit transaction, each review creates or
 * updates the bd_supplier record with the same social credit code, filling fixed admission values,
 * mapped fields and supply-scope rows. A newly created supplier also gets the review's
 * attachments, and its save errors cancel the audit. After the audit transaction, an enabled
 * other-units record with the same code is disabled. The "upsupplier" operation copies fields from
 * every audited review onto existing suppliers. The validator checks submitted reviews against
 * enabled suppliers, the blacklist and the scoring rules. getConverUserInfoMap is shared by
 * onPreparePropertys and the audit copy.
 */
package com.torvilix.cbc.sup.oppplugin;

import com.torvilix.att.AttachmentUntil;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 供应商准入评审列表->审核操作插件
 * 更新供应商档案
 *
 */
public class SupplierreviewOp extends AbstractOperationServicePlugIn{
	@Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        
        final String  key = e.getOperationKey();
        final DynamicObject[] data = e.getDataEntities();
        
        //更新企业供应商准入信息
        if ("audit".equals(key)) {
        	// Holds the social codes already handled in this batch. A later review with the same
        	// code is skipped, so the first review in array order decides that supplier.
        	List<String> list = new ArrayList<>();
        	end:
        	for(int i=0; i<data.length; i++) {
        		DynamicObject supplierreview = data[i];
        		
        		if (list.contains(supplierreview.get("jrx_socialcode"))) {//如果用到已经有的供应商，跳出，不复制了。
        			continue end;
				}
        		// Suppliers are matched by credit code. queryOne returns only id, number and name,
        		// so the full record is loaded afterwards with loadSingle before it is changed.
        		QFilter filter = new QFilter("societycreditcode", "=", supplierreview.get("jrx_socialcode"));
        		DynamicObject supplier = QueryServiceHelper.queryOne("bd_supplier", "id,number,name", filter.toArray());
        		DynamicObject sup = null;
        		// creat becomes true when a matching supplier exists, and it selects the save path
        		// at the end of the loop.
        		boolean creat = false;
        		if(supplier!=null) {
            		sup = BusinessDataServiceHelper.loadSingle(supplier.getLong("id"), "bd_supplier");
            		creat = true;
            	}else {
            		sup = BusinessDataServiceHelper.newDynamicObject("bd_supplier");
            	}
            	
            	list.add(supplierreview.getString("jrx_socialcode"));
            	
            	// These fixed admission values are written on both paths, so an existing
            	// supplier's values are overwritten as well, including its admittance date, which
            	// is set to now.
            	sup.set("bizfunction",new int[]{ 1, 2 ,3});
            	
            	sup.set("ctrlstrategy",5);
            	sup.set("status","C");
            	sup.set("enable",1);
            	sup.set("jrx_supclassification","A");
            	sup.set("jrx_supplierstatus","准入");
            	sup.set("jrx_natureofunit", supplierreview.getDynamicObject("jrx_natureofunit"));
            	sup.set("jrx_admittance", new Date());
        		sup.set("jrx_supplierreview", supplierreview.get("billno"));
        		sup.set("creator", supplierreview.get("jrx_applicant"));
        		sup.set("jrx_nature", supplierreview.get("jrx_nature"));
            	sup.set("jrx_manufacturer", supplierreview.get("jrx_manufacturer"));
            	sup.set("jrx_placeoforigin", supplierreview.get("jrx_placeoforigin"));
            	sup.set("jrx_brand", supplierreview.get("jrx_brand"));
            	sup.set("jrx_property", supplierreview.get("jrx_property"));
            	sup.set("jrx_oldrevenue", supplierreview.get("jrx_oldrevenue"));
            	sup.set("jrx_applicant", supplierreview.get("jrx_applicant"));
            	sup.set("jrx_applicationorg", supplierreview.get("org"));
            	sup.set("postal_code", supplierreview.get("jrx_email"));
            	
            	// Supply-scope rows are appended to whatever rows the supplier already holds;
            	// nothing is cleared first.
            	DynamicObjectCollection jrx_supplyscopemore = supplierreview.getDynamicObjectCollection("jrx_supplyscopemore");//供应物资及服务
            	if(jrx_supplyscopemore.size()>0){
            		// arrayList keeps the group ids added for this review, so each group gets one
            		// row. For example, three scope items in groups G1, G1 and G2 give three scope
            		// rows and two group rows.
            		ArrayList<Object> arrayList = new ArrayList<>();
            		DynamicObjectCollection jrx_supplyofscopesmore = sup.getDynamicObjectCollection("jrx_supplyofscopesmore");
            		DynamicObjectCollection supplyscopemore = sup.getDynamicObjectCollection("jrx_supplyscopemore2");
            		for (DynamicObject plyscopemore : jrx_supplyscopemore) {
            			DynamicObject jrx_supplyscopes = plyscopemore.getDynamicObject("fbasedataid");//供应物资及服务
            			if(jrx_supplyscopes != null) {
            				DynamicObject addNew = jrx_supplyofscopesmore.addNew();
            				addNew.set("fbasedataId", jrx_supplyscopes);
            			}
            			if(jrx_supplyscopes!=null && jrx_supplyscopes.getDynamicObject("group")!=null && !arrayList.contains(jrx_supplyscopes.get("group.id"))){
            				arrayList.add(jrx_supplyscopes.get("group.id"));
            				DynamicObject addNew = supplyscopemore.addNew();
            				addNew.set("fbasedataId", jrx_supplyscopes.getDynamicObject("group"));//供应物资分类
            			}
					}
            	}            	
            	
        		// Mapped fields are copied after the fixed values and the scope rows,
        		// unconditionally, so null source values are written too.
        		Map <String,String> converUserInfoMap = getConverUserInfoMap();
            	Set<String> keySet = converUserInfoMap.keySet();
            	
            	for (String string : keySet) {
            		sup.set(string, supplierreview.get(converUserInfoMap.get(string)));
    			}
            	
            	// New-supplier path: saveOperate returns a result, and the attachments are
            	// uploaded only when that save succeeded and the review actually has attachments.
            	if(!creat) {
            		OperationResult saveOperate = SaveServiceHelper.saveOperate("save", "bd_supplier", new DynamicObject[] {
                            sup
                        }, OperateOption.create());
                    
                    List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("jrx_supplierreview", supplierreview.getString("id"), "attachmentpanel");
        				if (saveOperate.isSuccess() && !attachments.isEmpty()) {
        					AttachmentUntil.uploadTargetAttachments("bd_supplier", sup.getLong("id"), "jrx_attachmentpanelap", attachments);
        				}
                    
                    // Only validation messages are checked here. When any exist, they are joined
                    // one per line and the whole audit is cancelled.
                    String errMsg = "";
                    List<ValidateResult> validateErrors = saveOperate.getValidateResult().getValidateErrors();
                    for (final ValidateResult validateResult : validateErrors) {
                        final List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
                        for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
    						final String message = operateErrorInfo.getMessage();
    						if (message != null && message.length() > 0) {
    							errMsg+=message+"\n";
    						}
    					}
                    }
                    if (errMsg.length() >0) {
                    	 e.setCancelMessage("审核中止!新建供应商信息报错,错误信息如下:" + errMsg);
                         e.setCancel(true);
    				}
            	}else{
            		// Existing-supplier path: a plain save whose outcome is not inspected, so it
            		// never cancels the audit.
            		SaveServiceHelper.save(new DynamicObject[]{sup});
            	}
        	}
        	// Returning here keeps the audit away from the save/submit branch below.
        	return;
        }
        
        if ("save".equals(key) || "submit".equals(key)) {
        	for(int i=0; i<data.length; i++) {
        		DynamicObject object = data[i];
        	}
        }
    }
	
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		String key = e.getOperationKey();
		DynamicObject[] data = e.getDataEntities();
		// Works on every review with billstatus C, not only the selected ones. Each supplier
		// matched by social code is loaded with just the listed fields and saved one at a time.
		// When several reviews share a code, the last one in query order is the one that remains.
		if ("upsupplier".equals(key)) {
			QFilter filter = new QFilter("billstatus", "=", "C");
			String supfield = "billno,jrx_socialcode,auditdate,jrx_natureofunit,jrx_applicant,jrx_nature,"
					+ "jrx_manufacturer,jrx_placeoforigin,jrx_brand,jrx_property,jrx_oldrevenue,org";
			DynamicObjectCollection sup = QueryServiceHelper.query("jrx_supplierreview", supfield, filter.toArray());
			
			for (DynamicObject su : sup) {
				QFilter suqf = new QFilter("societycreditcode", "=", su.get("jrx_socialcode"));
				String field = "jrx_admittance,jrx_supplierreview,jrx_natureofunit,creator,jrx_nature,"
						+ "jrx_manufacturer,jrx_placeoforigin,jrx_brand,jrx_property,jrx_oldrevenue,jrx_applicant,jrx_applicationorg";
				DynamicObject supplier = BusinessDataServiceHelper.loadSingle("bd_supplier", field,
						suqf.toArray());
				if (supplier != null) {
					supplier.set("creator", su.get("jrx_applicant"));
					supplier.set("jrx_nature", su.get("jrx_nature"));
					supplier.set("jrx_manufacturer", su.get("jrx_manufacturer"));
					supplier.set("jrx_placeoforigin", su.get("jrx_placeoforigin"));
					supplier.set("jrx_brand", su.get("jrx_brand"));
					supplier.set("jrx_property", su.get("jrx_property"));
					supplier.set("jrx_oldrevenue", su.get("jrx_oldrevenue"));
					supplier.set("jrx_applicant", su.get("jrx_applicant"));
					supplier.set("jrx_applicationorg", su.get("org"));
					SaveServiceHelper.save(new DynamicObject[] { supplier });
				}
			}
		}
		
        //更新其它单位基库
        if ("audit".equals(key)) {
        	for (final DynamicObject da: data) {
        		final QFilter filter = new QFilter("jrx_societycreditcode", "=", da.get("jrx_socialcode"));
        		filter.and("enable", "=", "1");
        		final DynamicObject otherunits = BusinessDataServiceHelper.loadSingle("jrx_otherunits", "id,number,enable", filter.toArray());
        		if (otherunits!=null)
        		{
        			otherunits.set("enable", "0");
                	SaveServiceHelper.save(new DynamicObject[] {otherunits});
        		}
        	}
        	return;
        }
    }
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		
		// These are the header and entry fields read by the audit copy and by the validator; the
		// mapped source fields are appended below.
		final List<String> list = e.getFieldKeys();
    	list.add("billno");
    	list.add("jrx_email");
    	list.add("jrx_nature");
    	list.add("jrx_applicant");
    	list.add("org");
    	list.add("jrx_manufacturer");
    	list.add("jrx_placeoforigin");
    	list.add("jrx_brand");
    	list.add("jrx_property");
    	list.add("jrx_oldrevenue");
    	list.add("jrx_suppliername");
    	list.add("jrx_natureofunit");
    	list.add("jrx_productservicebase");//商品服务库
    	list.add("jrx_socialcode");
    	list.add("jrx_combofield");
    	list.add("jrx_supplyscopemore");
    	list.add("jrx_entryentity.jrx_escorevalue");
    	list.add("jrx_entryentity.jrx_esrocriteriacontent");
    	list.add("jrx_entryentity.jrx_escore");
    	list.add("jrx_supplyofscopesmore");
    	list.add("jrx_supplyscopemore2");
    	
    	final Map<String, String> converUserInfoMap = getConverUserInfoMap();
    	final Collection<String> values = converUserInfoMap.values();
    	
    	for (final String string : values) {
			list.add(string);
		}
    	
    	super.onPreparePropertys(e);
	}
	
	
	/**
	 * A new map is built on each call. useorg and createorg both take jrx_company, and several
	 * entries copy a field of the same name.
	 */
	public Map<String, String> getConverUserInfoMap(){
    	Map<String, String> map = new HashMap<>();
    	
    	map.put("name", "jrx_suppliername");
    	map.put("useorg", "jrx_company");//使用组织 bos默认
    	map.put("createorg", "jrx_company");//创建组织 bos默认
    	map.put("societycreditcode", "jrx_socialcode");//统一社会信用代码(bos)
    	map.put("jrx_supcategory", "jrx_suppliercategory");//供应商分类
    	map.put("jrx_supenterprise", "jrx_enterprisenature");//企业性质
    	map.put("jrx_document", "jrx_document");//相关证件
    	map.put("jrx_supplyofscopes", "jrx_supplyscope");//供应范围
    	map.put("jrx_thissupplyofscope", "jrx_thissupplyscope");//本次供应范围
    	map.put("jrx_iscooperation", "jrx_iscooperation");//是否已合作
    	map.put("jrx_capability", "jrx_capability");//供应能力
    	map.put("artificialperson", "jrx_representative");//法定代表人
    	map.put("regcapital", "jrx_registeredcapital");//注册资金
    	map.put("bizpartner_address", "jrx_address");//连系地址
    	map.put("linkman", "jrx_contacts");//联系人
    	map.put("bizpartner_phone", "jrx_information");//联系电话
    	map.put("url", "jrx_website");//公司网站
    	map.put("jrx_enterpriseline", "jrx_enterpriseline");//所属实业链
    	
    	return map;
    }


/**
 * 操作验证器
 */
@Override
public void onAddValidators(AddValidatorsEventArgs e) {
	// The validator acts only on submit. For each bill, an enabled supplier with the same code, or
	// a blacklist entry, adds one error and skips all later checks for that bill. Otherwise the
	// score checks run and may add several errors.
	final AbstractValidator abstractvalidator = new AbstractValidator() {
    	@Override
        public void validate() {
        	final String key = this.getOperateKey();
            if ("submit".equals(key)) {
            	final ExtendedDataEntity[] data = this.getDataEntities();
                for(int i=0;i<data.length;i++) {
					final ExtendedDataEntity extendedDataEntity = data[i];
					final DynamicObject dataEntity = extendedDataEntity.getDataEntity();
					
					final QFilter filter = new QFilter("societycreditcode", "=", dataEntity.get("jrx_socialcode"));
            		filter.and(new QFilter("enable", "=", "1"));//只检查启用供应商，禁用不检查
            		final DynamicObject supplier = QueryServiceHelper.queryOne("bd_supplier", "id,number,name", filter.toArray());
            		if (supplier != null) {
            			this.addErrorMessage(extendedDataEntity, "已有该供应商，不允许提交！");
            			continue;
            		}
            		
            		//校验供应商黑名单，不允许提交黑名单中供应商
            		final QFilter supplierblacklistfilter = new QFilter("jrx_creditcode", "=", dataEntity.get("jrx_socialcode"));
            		final DynamicObject supplierblacklist = QueryServiceHelper.queryOne("jrx_supplierblacklist", "id,number",supplierblacklistfilter.toArray());
            		if (supplierblacklist != null)
            		{
            			this.addErrorMessage(extendedDataEntity, "该供应商已存在于供应商黑名单，不允许提交！");
            			continue;
            		}
                	
            		final DynamicObjectCollection entrylist = dataEntity.getDynamicObjectCollection("jrx_entryentity");

            		// These flags record whether the A or the B quality criterion has a score
            		// above zero. When both do, the bill gets an error.
            		boolean srocriteriaA = false, srocriteriaB = false;
                    for (int j=0;j<entrylist.size();j++) {
						final DynamicObject dynamicObject = entrylist.get(j);
						
						final String string = dynamicObject.getString("jrx_esrocriteriacontent");
                    	final BigDecimal bigDecimal = dynamicObject.getBigDecimal("jrx_escorevalue");
                    	if ("供货质量（A）".equals(string) && bigDecimal.compareTo(BigDecimal.ZERO)==1)
                    	{
                    		srocriteriaA = true;
                    	}
                    	else if ("供货质量（B）".equals(string) && bigDecimal.compareTo(BigDecimal.ZERO)==1)
                    	{
                    		srocriteriaB = true;
                    	}
                        
                        //评分标准得分值不能大于分值
                        final BigDecimal score = dynamicObject.getBigDecimal("jrx_escore");
                        final BigDecimal escorevalue = dynamicObject.getBigDecimal("jrx_escorevalue");
                        // Row errors are numbered from 1. For example, j=0 whose score value is
                        // above its full score reports row 1.
                        if (escorevalue.compareTo(score)==1)
                        {
                        	this.addErrorMessage(extendedDataEntity, "评分标准第"+(j+1)+"行得分值不能大于分值!");
                        }
                    }
                    
                    if(srocriteriaA && srocriteriaB)
                    {
                    	this.addErrorMessage(extendedDataEntity, "供货质量（A）与供货质量（B）得分值不能同时填写!");
                    }
                    
                    // The total of every row's score value, compared against the threshold below.
                    BigDecimal sum = new BigDecimal(BigInteger.ZERO);
                    for(DynamicObject ent:entrylist) {
                    	sum = sum.add(ent.getBigDecimal("jrx_escorevalue"));
                    }
            		
                    final DynamicObject productservicebase = dataEntity.getDynamicObject("jrx_productservicebase");
                    // Thresholds apply only when a product-service base is set. Key or important
                    // goods need at least 80 and others at least 60, and the check is a strict
                    // less-than, so exactly 80 passes. For example, a total of 75 fails for
                    // 重要物资及服务 but passes for any other name.
                    if (productservicebase != null)
                    {
                    	final String prodname = productservicebase.getString("name");
                    	if ("关键物资及服务".equals(prodname) || "重要物资及服务".equals(prodname))
                		{
                			if (sum.compareTo(new BigDecimal(80))==-1)
                			{
                				this.addErrorMessage(extendedDataEntity, "关键物资及服务、重要物资及服务提供供应商评估得分须在80分（含）以上,一般物资及服务供应商须在60分（含）以上");
                			}
                		}
                		else if (sum.compareTo(new BigDecimal(60))==-1)
                		{
                			this.addErrorMessage(extendedDataEntity, "关键物资及服务、重要物资及服务提供供应商评估得分须在80分（含）以上,一般物资及服务供应商须在60分（含）以上");
                		}
                    }
            	}
            }
        }
    };
    // The validator is registered before the superclass call.
    e.addValidator(abstractvalidator);
	 super.onAddValidators(e);
}
}
