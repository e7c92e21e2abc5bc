/*
 * Checks cost entries on save and submit and, on "createcard", builds one fixed asset card for
 * each detail row. The validator adds an error when any cost row under a detail row has a positive
 * jrx_epiboly or jrx_outsourcing amount while that detail row has no contract. After the
 * createcard transaction ends, createcard fills and saves each card from header and row fields.
 * The bill is then marked jrx_createcard and saved. onPreparePropertys lists the header, entry and
 * cost sub-entry fields these steps read.
 */
package com.torvilix.cbc.asset.oppplugin;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AssetscertificateOp extends AbstractOperationServicePlugIn{
	/**
	 * AddValidatorsEventArgs事件，添加自定义校验器
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);		
        //添加校验器
		e.addValidator(new AbstractValidator() {
			public void validate() {
				String key = this.getOperateKey();
				ExtendedDataEntity[] dataEntities = this.getDataEntities();
				// Only save and submit are checked. Every other operation passes the validator.
				if ("save".equals(key) || "submit".equals(key)) {
					for (final ExtendedDataEntity entity : dataEntities) {
						DynamicObject data = entity.getDataEntity();
						DynamicObjectCollection detail = data.getDynamicObjectCollection("jrx_detail");
						// An index loop is used so that the message can give a 1-based row number.
						// For example, i = 0 is reported as row 1.
						for (int i = 0; i < detail.size(); i++) {
							DynamicObjectCollection costdetail = detail.get(i).getDynamicObjectCollection("jrx_costdetail");
							for (DynamicObject cost2 : costdetail) {
								// compareTo returning 1 means the amount is strictly above zero.
								// Null, zero and negative amounts do not trigger the check.
								if ((cost2.get("jrx_epiboly")!= null && cost2.getBigDecimal("jrx_epiboly").compareTo(new BigDecimal(BigInteger.ZERO))==1) || (cost2.get("jrx_outsourcing") != null && cost2.getBigDecimal("jrx_outsourcing").compareTo(new BigDecimal(BigInteger.ZERO))==1)) {
									if (detail.get(i).getDynamicObject("jrx_contractinfo") == null) {
										// One message is added for each offending cost row, so a
										// detail row with two such cost rows is reported twice.
										addErrorMessage(entity,
												"外包支出or外购支出>0，请填写分录第" + (i + 1) + "行合同信息！");	
									} 
								}
							}
						}
					}
				}
			}
		});
		
	}
	
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		String operateKey = e.getOperationKey();
		DynamicObject[] datas = e.getDataEntities();
		if ("audit".equals(operateKey)) {

		}
	}
	
	/**
	 * Creates and saves a new jrx_assetscards object for each jrx_detail row of the bill. The bill
	 * must have jrx_countryproject set, because toString is called on it.
	 */
	private void createcard(DynamicObject data ) {
		String projectNumber = data.get("jrx_countryproject").toString();
		DynamicObjectCollection detail = data.getDynamicObjectCollection("jrx_detail");
		for (DynamicObject de : detail) {
			String serialent = de.getString("jrx_serialent");
			DynamicObject assetscards = BusinessDataServiceHelper.newDynamicObject("jrx_assetscards");
			//自动生成固定资产卡片
			String number = CodeRuleServiceHelper.getNumber("jrx_assetscards", assetscards, null);
			QFilter filter = new QFilter("name", "=", "中车信息技术有限公司");
			// The creating organization is looked up by a fixed name. If no organization matches,
			// jrx_createorg is left unset.
			DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", filter.toArray());
			if (org != null) {
				assetscards.set("jrx_createorg", org.get("id"));
			}
			assetscards.set("creator", data.get("creator"));
			assetscards.set("jrx_userdepartment", data.get("jrx_applyorg"));
			assetscards.set("status", "A");
			assetscards.set("enable", "1");
			assetscards.set("jrx_enable", "4");
			assetscards.set("number", number);
			assetscards.set("jrx_aseetnumber", de.get("jrx_aseetnumber"));
			assetscards.set("name", de.get("jrx_aseetname"));
			assetscards.set("jrx_sequence", serialent);
			assetscards.set("jrx_originalvalue", de.get("jrx_cost"));
			assetscards.set("jrx_acceptancedate", new Date());
			assetscards.set("jrx_assetscertificate", data.get("billno"));
			assetscards.set("jrx_category", de.get("jrx_category"));
			assetscards.set("jrx_model", de.get("jrx_model"));
			assetscards.set("jrx_company", de.get("jrx_unit"));
			assetscards.set("jrx_placeofuse", de.get("jrx_place"));//存放地点
			assetscards.set("jrx_contractbillno", de.get("jrx_contractinfo"));//合同编号
			assetscards.set("jrx_countryproject", projectNumber);//国家项目
			// When the row has no project, this default text is used. Its first letter is not "T",
			// so the card takes the scientific research branch with the row's empty project
			// reference.
			String project = "jkl";
			if (de.getDynamicObject("jrx_projectnumber") != null) {
				project = de.getDynamicObject("jrx_projectnumber").get("number").toString();
			}
			String projectHead = project.substring(0,1);
			// Example: a project number "T01" fills the investment fields, while "K01" fills the
			// scientific research fields.
			if ("T".equals(projectHead)) {
				assetscards.set("jrx_investmentid", de.get("jrx_projectnumber"));
				assetscards.set("jrx_investmentidname", de.get("jrx_projectnumber.name"));
			}else {
				assetscards.set("jrx_scientificresearcid", de.get("jrx_projectnumber"));
				assetscards.set("jrx_scientificresearch", de.get("jrx_projectnumber.name"));
			}
			//转固/费用化
			if ("A".equals(de.get("jrx_ent_propertyuse"))){
				assetscards.set("jrx_investment", "2");//费用化
			}else if("B".equals(de.get("jrx_ent_propertyuse"))) {
				assetscards.set("jrx_investment", "1");//转固
			}
			assetscards.set("jrx_tmanufacturer", de.get("jrx_tmanufacturer"));//厂家
			// Each card is saved on its own as soon as it is built.
			SaveServiceHelper.save(new DynamicObject[] {assetscards});
		}
	}
	
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		String operateKey = e.getOperationKey();
		DynamicObject[] datas = e.getDataEntities();
		if ("createcard".equals(operateKey)) {
			for (DynamicObject data : datas) {
				createcard(data);
				// The bill is flagged only after createcard has saved all of its cards, and each
				// bill is saved separately.
				data.set("jrx_createcard", true);
				SaveServiceHelper.save(new DynamicObject[] {data});
			}
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);

	}
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("jrx_serialent");
		fieldKeys.add("jrx_aseetnumber");
		fieldKeys.add("jrx_aseetname");
		fieldKeys.add("creator");
		fieldKeys.add("jrx_cost");
		fieldKeys.add("jrx_detail");//分录
		fieldKeys.add("jrx_contractinfo");//合同信息
		fieldKeys.add("jrx_costdetail");//成本信息
		fieldKeys.add("jrx_epiboly");//外包支出
		fieldKeys.add("jrx_outsourcing");//外购支出
		fieldKeys.add("jrx_createcard");
		fieldKeys.add("jrx_contractinfo");
		fieldKeys.add("jrx_cstax");//未计价合同编号
		fieldKeys.add("jrx_csnotax");//已计价合同编号
		//卡片数据
		fieldKeys.add("billno");
		fieldKeys.add("jrx_category");//类型
		fieldKeys.add("jrx_development");//开发状态
		fieldKeys.add("jrx_model");//型号
		fieldKeys.add("jrx_category");//类型
		fieldKeys.add("jrx_unit");//单位
		fieldKeys.add("jrx_ent_propertyuse");//转固/费用化
		fieldKeys.add("jrx_place");//存放地点
		fieldKeys.add("jrx_tmanufacturer");//厂家
		fieldKeys.add("jrx_applyorg");//申请组织
		fieldKeys.add("jrx_countryproject");//国家项目
		fieldKeys.add("jrx_projectnumber");//项目编号
		fieldKeys.add("jrx_projectname");//项目名称
		fieldKeys.add("jrx_investmentid");//投资项目
		fieldKeys.add("jrx_investmentidname");//投资项目名称
		fieldKeys.add("jrx_scientificresearcid");//科研项目
		fieldKeys.add("jrx_scientificresearch");//科研项目名称
	}
}
