/*
 * Drives the edit form of a contract approval bill. It reacts to data binding, field changes, F7
 * picks, list forms that close, bill operations and entry row adds and deletes. The contract sort
 * in jrx_csno (number 01 to 06, plus its jrx_iesort and jrx_ifmoney flags) decides which panels
 * show and which fields are required, and afterBindData rebuilds those flags each time data is
 * bound. Three entries are kept in step through the model: the counterparty rows in
 * jrx_oppositentry, the payment rows in jrx_payment, and the per-rate totals in jrx_contracttax.
 * List forms opened from click, beforeF7Select or afterDoOperation carry an action id, and
 * closedCallBack dispatches on that id. The only state held in the plugin between calls is
 * deletingRows, which is set just while payment rows are being deleted.
 */
package com.torvilix.cbc.contract.formplugin.edit;

import com.torvilix.cbd.common.util.CBDUtils;
import com.torvilix.cbd.common.util.NumberToCNHelper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

/**
 * The one instance serves as the F7 before-select listener for several base-data fields, the
 * after-select listener for jrx_moneytaxrate and the cell listener of the jrx_contracttax grid;
 * registerListener attaches it, so a new picker that needs filtering must also be registered
 * there.
 */
public class CapprovalEditFormplugin extends AbstractBillPlugIn implements BeforeF7SelectListener, Consumer<BeforeF7ViewDetailEvent>, CellClickListener, AfterF7SelectListener {

    /**
     * Panel keys used by tabEntry, which hides all four first on every call. Index 0 is shown for
     * jrx_iesort A and index 1 for jrx_iesort B or sort 03. Indexes 2 and 3 are shown when the
     * sort has jrx_ifmoney A.
     */
    private static String[] entryName={"jrx_fieldsetpanelap3","jrx_fieldsetpanelap4","jrx_fieldsetpanelap2","jrx_advconap1"};

    /**
     * Header fields that clear() nulls when the sort's jrx_iesort is B or when no sort is chosen.
     * For jrx_iesort A, countNoTaxAmount adds four of these amounts and writes the comparison
     * result into jrx_sumcheck, the last key.
     */
    private static String[] input={"jrx_crangesort","jrx_ccreditlevel","jrx_ccreditsort","jrx_sdcnotax","jrx_omcnotax","jrx_shcnotax","jrx_tscnotax","jrx_sumcheck"};

    /**
     * Header fields nulled when the sort's jrx_iesort is A or no sort is chosen. jrx_aprate, the
     * last key, is the ratio countNoTaxAmount writes for jrx_iesort B.
     */
    private static String[] out={"jrx_basort","jrx_bano","jrx_csway","jrx_cwno","jrx_sno","jrx_ecno","jrx_csort","jrx_aprate"};

    /**
     * Amount, warranty and date fields nulled when the sort's jrx_ifmoney is not A or no sort is
     * set. The first seven are the stage amounts that propertyChanged adds into jrx_cstax.
     */
    private static String[] capproval={"jrx_first","jrx_second","jrx_third","jrx_fourth","jrx_fifth","jrx_sixth","jrx_other","jrx_cstax","jrx_csnotax","jrx_taxsum","jrx_cscapital","jrx_warranty","jrx_wsdate","jrx_wedate"};

    /**
     * Per-row fields of jrx_oppositentry. clearInformation nulls them on one row before a newly
     * picked customer or supplier is written, when the party is cleared, or when its type switches
     * between two non-empty values.
     */
    private static String[] information={"jrx_tongcode","jrx_dflegalperson","jrx_dflinkman","jrx_dfphone","jrx_dfaddress","jrx_dfmailbox","jrx_dffenlei","jrx_kehutype","jrx_clentcreditdj","jrx_clentclass","jrx_suppliernumber","jrx_qiyehauxin"};

    // Payment rows being removed together in beforeDeleteRow; empty otherwise.
    private int[] deletingRows = new int[0];

    /**
     * Runs on each bind, so every visibility and must-input flag below is recomputed from the
     * bound data. Order matters: title and the counterparty lock read the bound entries first,
     * tabEntry may clear header fields and the contract tax entry before the per-sort blocks run,
     * and setpayment and Texttotal come last so they see the final state.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Lock the legal person on automatically brought-out rows while it still matches the master data
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("jrx_oppositentry");
        // Only rows flagged jrx_bringout are checked; pnum and getsupplier are the methods here
        // that set that flag. The legal person is locked only while the stored value still equals
        // the master record's artificialperson, so a row whose legal person was typed differently
        // stays editable.
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entdata = entryEntity.get(i);
            Boolean jrx_bringout = entdata.getBoolean("jrx_bringout");
            if (jrx_bringout) {
                Object jrx_jczltype = entdata.get("jrx_jczltype");
                DynamicObject jrx_itemclassfield = entdata.getDynamicObject("jrx_itemclassfield");
                if ("bd_customer".equals(jrx_jczltype) && jrx_itemclassfield != null) {
                    // The type text in jrx_jczltype chooses which master entity to load by the
                    // row's base-data id. Each flagged row costs one load.
                    DynamicObject bd_customer = BusinessDataServiceHelper.loadSingle(jrx_itemclassfield.get("id"), "bd_customer");
                    if (StringUtils.isNotEmpty(bd_customer.getString("artificialperson"))) {
                        if (bd_customer.getString("artificialperson").equals(entdata.getString("jrx_dflegalperson"))){
                            // The row-level setEnable overload locks the field on row i only,
                            // leaving the same column editable on the other rows.
                            getView().setEnable(false,i,new String[]{"jrx_dflegalperson"});
                        }
                    }
                } else if ("bd_supplier".equals(jrx_jczltype) && jrx_itemclassfield != null) {
                    DynamicObject bd_customer = BusinessDataServiceHelper.loadSingle(jrx_itemclassfield.get("id"), "bd_supplier");
                    if (StringUtils.isNotEmpty(bd_customer.getString("artificialperson"))) {
                        if (bd_customer.getString("artificialperson").equals(entdata.getString("jrx_dflegalperson"))){
                            getView().setEnable(false,i,new String[]{"jrx_dflegalperson"});
                        }
                    }
                }
            }
        }
        // The label is rebuilt before tabEntry runs, so it reflects the entries as bound rather
        // than after any clearing.
        title();
        // Sets the required flags of the five fields tied to jrx_shifouzhibaojin from its bound
        // value; propertyChanged calls the same method when that value changes.
        shifouzhibaojin();
        DynamicObject csnos = (DynamicObject) getModel().getValue("jrx_csno");
        // jrx_iffr is shown only when the caller passed custom parameter swht with value "03";
        // when swht is absent or has another value, the field is hidden. propertyChanged on
        // jrx_csno later uses the sort number for the same decision.
        Object customParam = this.getView().getFormShowParameter().getCustomParam("swht");
        if (customParam != null && customParam.equals("03")) {
            this.getView().setVisible(true,"jrx_iffr");
        }else {
            this.getView().setVisible(false,"jrx_iffr");
        }
        Object section = this.getView().getFormShowParameter().getCustomParam("section");
        // The signing date becomes required only when the show parameter "section" carries the
        // literal "section"; otherwise it is made optional.
        if (section != null && "section".equals(section)) {
            DateEdit signdate = this.getView().getControl("jrx_signdate");
            signdate.setMustInput(true);
        }else {
            DateEdit signdate = this.getView().getControl("jrx_signdate");
            signdate.setMustInput(false);
        }
        String srqrhssf= (String) this.getView().getFormShowParameter().getCustomParam("srqrhssf");
        // The flag is set on both the control and its ComboProp so the view and the model-level
        // check agree. tabEntry runs next and hides jrx_srqrhssf again unless the sort's
        // jrx_iesort is A, so the visibility set here lasts only in that case.
        if (!StringUtils.isEmpty(srqrhssf) && "srqrhssf".equals(srqrhssf)) {
            this.getView().setVisible(true,"jrx_srqrhssf");
            ComboEdit srqrhs = this.getView().getControl("jrx_srqrhssf");
            srqrhs.setMustInput(true);
            ComboProp srq =(ComboProp) srqrhs.getProperty();
            srq.setMustInput(true);
        }else {
            ComboEdit srqrhs = this.getView().getControl("jrx_srqrhssf");
            srqrhs.setMustInput(false);
            ComboProp srq =(ComboProp) srqrhs.getProperty();
            srq.setMustInput(false);
        }
        // Applies the panel layout and clears fields that do not belong to the current sort before
        // the sort-number blocks set required flags.
        tabEntry();
        // The sort-number tests below run one after another, so for a given sort the matching
        // branch and every non-matching else branch all apply, and later blocks overwrite flags
        // set by earlier ones. Example for sort 01: the 01 branch makes jrx_htel required on
        // control and property, then the 02 and 03 else branches clear only the property flag, so
        // the control flag stays set.
        DynamicObject csno = (DynamicObject) this.getModel().getValue("jrx_csno");
        if (csno != null) {
            Object number = csno.get("number");
            // jrx_pnum is required for every sort except 03. The 04 and 06 branches later set it
            // optional again and hide it.
            if (!number.equals("03")) {
                FieldEdit pnum = this.getView().getControl("jrx_pnum");
                pnum.setMustInput(true);
                BasedataProp pu =(BasedataProp) pnum.getProperty();
                pu.setMustInput(true);
            } else {
                FieldEdit pnum = this.getView().getControl("jrx_pnum");
                pnum.setMustInput(false);
                BasedataProp pu =(BasedataProp) pnum.getProperty();
                pu.setMustInput(false);
            }
            // Sort 01 makes the final acceptance, phone, department, performer org and use-of-seal
            // fields required. The else branch relaxes the property flags and also jrx_bproduct
            // and jrx_first.
            if (number.equals("01")) {
                FieldEdit jrx_finalacceptance = this.getView().getControl("jrx_finalacceptance");
                jrx_finalacceptance.setMustInput(true);
                FieldEdit htel = this.getView().getControl("jrx_htel");
                htel.setMustInput(true);
                TextProp   serialnumberproperty =(TextProp) htel.getProperty();
                serialnumberproperty.setMustInput(true);
                FieldEdit department = this.getView().getControl("jrx_department");
                department.setMustInput(true);
                OrgProp    departments =(OrgProp) department.getProperty();
                departments.setMustInput(true);
                FieldEdit performerorg = this.getView().getControl("jrx_performerorg");
                performerorg.setMustInput(true);
                OrgProp performerorgs=(OrgProp)performerorg.getProperty();
                performerorgs.setMustInput(true);
                FieldEdit usechapter = this.getView().getControl("jrx_usechapter");
                usechapter.setMustInput(true);
                MulComboProp usechapters=(MulComboProp)usechapter.getProperty();
                usechapters.setMustInput(true);
                String value = (String) getModel().getValue("billstatus");


            }else{
                FieldEdit jrx_finalacceptance = this.getView().getControl("jrx_finalacceptance");
                jrx_finalacceptance.setMustInput(false);
                FieldEdit htel = this.getView().getControl("jrx_htel");
                TextProp   serialnumberproperty =(TextProp) htel.getProperty();
                serialnumberproperty.setMustInput(false);
                FieldEdit department = this.getView().getControl("jrx_department");
                OrgProp    departments =(OrgProp) department.getProperty();
                departments.setMustInput(false);
                FieldEdit performerorg = this.getView().getControl("jrx_performerorg");
                OrgProp performerorgs=(OrgProp)performerorg.getProperty();
                performerorgs.setMustInput(false);
                FieldEdit bproduct = this.getView().getControl("jrx_bproduct");
                BasedataProp bproducts=(BasedataProp)bproduct.getProperty();
                bproducts.setMustInput(false);
                FieldEdit usechapter = this.getView().getControl("jrx_usechapter");
                MulComboProp usechapters=(MulComboProp)usechapter.getProperty();
                usechapters.setMustInput(false);
                FieldEdit first = this.getView().getControl("jrx_first");
                AmountProp firsts=(AmountProp)first.getProperty();
                firsts.setMustInput(false);
            }
            // Sort 02 hides the project number and name, shows jrx_advconap and hides jrx_csort,
            // and also requires jrx_shifouzhibaojin and the settlement type on the control.
            if(number.equals("02")){
                FieldEdit jrxShifouzhibaojin = (FieldEdit) getControl("jrx_shifouzhibaojin");
                jrxShifouzhibaojin.setMustInput(true);
                FieldEdit jrx_settlementtype = (FieldEdit) getControl("jrx_settlementtype");
                jrx_settlementtype.setMustInput(true);
                this.getView().setVisible(false,"jrx_pnum","jrx_pname");
                this.getView().setVisible(true,"jrx_advconap");
                FieldEdit htel = this.getView().getControl("jrx_htel");
                htel.setMustInput(true);
                TextProp   serialnumberproperty =(TextProp) htel.getProperty();
                serialnumberproperty.setMustInput(true);
                FieldEdit department = this.getView().getControl("jrx_department");
                department.setMustInput(true);
                OrgProp    departments =(OrgProp) department.getProperty();
                departments.setMustInput(true);
                FieldEdit performerorg = this.getView().getControl("jrx_performerorg");
                performerorg.setMustInput(true);
                OrgProp performerorgs=(OrgProp)performerorg.getProperty();
                performerorgs.setMustInput(true);
                String billstatus = (String) getModel().getValue("billstatus");
                FieldEdit usechapter = this.getView().getControl("jrx_usechapter");
                usechapter.setMustInput(true);
                MulComboProp usechapters=(MulComboProp)usechapter.getProperty();
                usechapters.setMustInput(true);
                this.getView().setVisible(false,"jrx_csort");

            } else {
                // Every non-02 sort shows the project fields here; the 04 and 06 branches below
                // hide them again.
                this.getView().setVisible(true,"jrx_pnum","jrx_pname");
                this.getView().setVisible(false,"jrx_advconap");
                FieldEdit htel = this.getView().getControl("jrx_htel");
                TextProp   serialnumberproperty =(TextProp) htel.getProperty();
                serialnumberproperty.setMustInput(false);
                FieldEdit department = this.getView().getControl("jrx_department");
                OrgProp    departments =(OrgProp) department.getProperty();
                departments.setMustInput(false);
                FieldEdit performerorg = this.getView().getControl("jrx_performerorg");
                OrgProp performerorgs=(OrgProp)performerorg.getProperty();
                performerorgs.setMustInput(false);
                FieldEdit usechapter = this.getView().getControl("jrx_usechapter");
                MulComboProp usechapters=(MulComboProp)usechapter.getProperty();
                usechapters.setMustInput(false);
                FieldEdit first = this.getView().getControl("jrx_first");
                AmountProp firsts=(AmountProp)first.getProperty();
                firsts.setMustInput(false);
                FieldEdit basort = this.getView().getControl("jrx_basort");
                ComboProp  basorts=(ComboProp)basort.getProperty();
                basorts.setMustInput(false);
            }

            // Sorts 03 and 04 force jrx_taxclassify to "L". The jrx_taxclassify branch of
            // propertyChanged maps L to a fixed stamp duty of 5.
            if (number.equals("03")) {
                FieldEdit htel = this.getView().getControl("jrx_htel");
                htel.setMustInput(true);
                TextProp   serialnumberproperty =(TextProp) htel.getProperty();
                serialnumberproperty.setMustInput(true);
                FieldEdit department = this.getView().getControl("jrx_department");
                department.setMustInput(true);
                OrgProp    departments =(OrgProp) department.getProperty();
                departments.setMustInput(true);
                FieldEdit performerorg = this.getView().getControl("jrx_performerorg");
                performerorg.setMustInput(true);
                OrgProp performerorgs=(OrgProp)performerorg.getProperty();
                performerorgs.setMustInput(true);
                this.getView().setVisible(false,"jrx_bproduct");
                this.getModel().setValue("jrx_taxclassify","L");
                FieldEdit usechapter = this.getView().getControl("jrx_usechapter");
                usechapter.setMustInput(true);
                MulComboProp usechapters=(MulComboProp)usechapter.getProperty();
                usechapters.setMustInput(true);
            } else {
                FieldEdit htel = this.getView().getControl("jrx_htel");
                TextProp   serialnumberproperty =(TextProp) htel.getProperty();
                serialnumberproperty.setMustInput(false);
                FieldEdit department = this.getView().getControl("jrx_department");
                OrgProp    departments =(OrgProp) department.getProperty();
                departments.setMustInput(false);
                FieldEdit performerorg = this.getView().getControl("jrx_performerorg");
                OrgProp performerorgs=(OrgProp)performerorg.getProperty();
                performerorgs.setMustInput(false);
                FieldEdit usechapter = this.getView().getControl("jrx_usechapter");
                MulComboProp usechapters=(MulComboProp)usechapter.getProperty();
                usechapters.setMustInput(false);
            }
            // Sort 04 hides jrx_pnum, jrx_pname and jrx_basedatapropfield and makes jrx_pnum
            // optional on both control and property.
            if (number.equals("04")) {
                FieldEdit htel = this.getView().getControl("jrx_htel");
                htel.setMustInput(true);
                TextProp   serialnumberproperty =(TextProp) htel.getProperty();
                serialnumberproperty.setMustInput(true);
                FieldEdit pnum = this.getView().getControl("jrx_pnum");
                pnum.setMustInput(false);
                BasedataProp pnums = (BasedataProp) pnum.getProperty();
                pnums.setMustInput(false);
                this.getView().setVisible(false,"jrx_pnum");
                this.getView().setVisible(false,"jrx_pname");
                this.getView().setVisible(false,"jrx_basedatapropfield");
                FieldEdit department = this.getView().getControl("jrx_department");
                department.setMustInput(true);
                OrgProp departments = (OrgProp) department.getProperty();
                departments.setMustInput(true);
                FieldEdit performerorg = this.getView().getControl("jrx_performerorg");
                performerorg.setMustInput(true);
                OrgProp performerorgs = (OrgProp) performerorg.getProperty();
                performerorgs.setMustInput(true);
                this.getView().setVisible(false,"jrx_bproduct");
                this.getModel().setValue("jrx_taxclassify","L");
                FieldEdit usechapter = this.getView().getControl("jrx_usechapter");
                usechapter.setMustInput(true);
                MulComboProp usechapters=(MulComboProp)usechapter.getProperty();
                usechapters.setMustInput(true);
            } else {
                FieldEdit htel = this.getView().getControl("jrx_htel");
                TextProp   serialnumberproperty =(TextProp) htel.getProperty();
                serialnumberproperty.setMustInput(false);
                FieldEdit pnum = this.getView().getControl("jrx_pnum");
                BasedataProp pnums = (BasedataProp) pnum.getProperty();
                pnums.setMustInput(false);
                FieldEdit department = this.getView().getControl("jrx_department");
                OrgProp departments = (OrgProp) department.getProperty();
                departments.setMustInput(false);
                FieldEdit performerorg = this.getView().getControl("jrx_performerorg");
                OrgProp performerorgs = (OrgProp) performerorg.getProperty();
                performerorgs.setMustInput(false);
                FieldEdit usechapter = this.getView().getControl("jrx_usechapter");
                MulComboProp usechapters = (MulComboProp) usechapter.getProperty();
                usechapters.setMustInput(false);
            }
            // Sort 05 updates the jrx_opname control metadata with the same item map that
            // propertyChanged builds when jrx_opsort is C for sorts 03 to 06.
            if (number.equals("05")) {
                FieldEdit htel = this.getView().getControl("jrx_htel");
                htel.setMustInput(true);
                TextProp   serialnumberproperty =(TextProp) htel.getProperty();
                serialnumberproperty.setMustInput(true);
                FieldEdit department = this.getView().getControl("jrx_department");
                department.setMustInput(true);
                OrgProp    departments =(OrgProp) department.getProperty();
                departments.setMustInput(true);
                FieldEdit performerorg = this.getView().getControl("jrx_performerorg");
                performerorg.setMustInput(true);
                OrgProp performerorgs=(OrgProp)performerorg.getProperty();
                performerorgs.setMustInput(true);
                HashMap<String, Object> fieldMap = new HashMap<String, Object>();
                HashMap<String, Object> itemMap = new HashMap<String, Object>();
                itemMap.put("eb", true);
                itemMap.put("showEditButton", true);
                fieldMap.put("item", itemMap);
                this.getView().updateControlMetadata("jrx_opname", fieldMap);
                this.getView().setVisible(false,"jrx_bproduct");
                FieldEdit usechapter = this.getView().getControl("jrx_usechapter");
                usechapter.setMustInput(true);
                MulComboProp usechapters=(MulComboProp)usechapter.getProperty();
                usechapters.setMustInput(true);
            } else {
                FieldEdit htel = this.getView().getControl("jrx_htel");
                TextProp   serialnumberproperty =(TextProp) htel.getProperty();
                serialnumberproperty.setMustInput(false);
                FieldEdit department = this.getView().getControl("jrx_department");
                OrgProp    departments =(OrgProp) department.getProperty();
                departments.setMustInput(false);
                FieldEdit performerorg = this.getView().getControl("jrx_performerorg");
                OrgProp performerorgs=(OrgProp)performerorg.getProperty();
                performerorgs.setMustInput(false);
                FieldEdit usechapter = this.getView().getControl("jrx_usechapter");
                MulComboProp usechapters=(MulComboProp)usechapter.getProperty();
                usechapters.setMustInput(false);
                FieldEdit first = this.getView().getControl("jrx_first");
                AmountProp firsts=(AmountProp)first.getProperty();
                firsts.setMustInput(false);
            }
            // Sort 06 hides and relaxes the project fields the same way as sort 04, but does not
            // touch jrx_taxclassify.
            if (number.equals("06")) {
                FieldEdit htel = this.getView().getControl("jrx_htel");
                htel.setMustInput(true);
                TextProp   serialnumberproperty =(TextProp) htel.getProperty();
                serialnumberproperty.setMustInput(true);
                FieldEdit pnum = this.getView().getControl("jrx_pnum");
                pnum.setMustInput(false);
                BasedataProp pnums = (BasedataProp) pnum.getProperty();
                pnums.setMustInput(false);
                this.getView().setVisible(false,"jrx_pnum");
                this.getView().setVisible(false,"jrx_pname");
                this.getView().setVisible(false,"jrx_basedatapropfield");
                FieldEdit department = this.getView().getControl("jrx_department");
                department.setMustInput(true);
                OrgProp    departments =(OrgProp) department.getProperty();
                departments.setMustInput(true);
                FieldEdit performerorg = this.getView().getControl("jrx_performerorg");
                performerorg.setMustInput(true);
                OrgProp performerorgs=(OrgProp)performerorg.getProperty();
                performerorgs.setMustInput(true);
                this.getView().setVisible(false,"jrx_bproduct");
                FieldEdit usechapter = this.getView().getControl("jrx_usechapter");
                usechapter.setMustInput(true);
                MulComboProp usechapters=(MulComboProp)usechapter.getProperty();
                usechapters.setMustInput(true);
            } else {
                FieldEdit htel = this.getView().getControl("jrx_htel");
                TextProp   serialnumberproperty =(TextProp) htel.getProperty();
                serialnumberproperty.setMustInput(false);
                FieldEdit pnum = this.getView().getControl("jrx_pnum");
                BasedataProp pnums = (BasedataProp) pnum.getProperty();
                pnums.setMustInput(false);
                FieldEdit department = this.getView().getControl("jrx_department");
                OrgProp    departments =(OrgProp) department.getProperty();
                departments.setMustInput(false);
                FieldEdit performerorg = this.getView().getControl("jrx_performerorg");
                OrgProp performerorgs=(OrgProp)performerorg.getProperty();
                performerorgs.setMustInput(false);
                FieldEdit usechapter = this.getView().getControl("jrx_usechapter");
                MulComboProp usechapters=(MulComboProp)usechapter.getProperty();
                usechapters.setMustInput(false);
                FieldEdit first = this.getView().getControl("jrx_first");
                AmountProp firsts=(AmountProp)first.getProperty();
                firsts.setMustInput(false);
            }
        }
        DynamicObject creator= (DynamicObject) this.getModel().getValue("creator");
        String htsp= (String) this.getView().getFormShowParameter().getCustomParam("htsp");
        // htsp is compared as the string "true", so a Boolean parameter would not match; when it
        // does match, the new button is hidden.
        if (htsp != null && htsp.equals("true")) {
            this.getView().setVisible(false,"bar_new");
        }
        // Each bind writes the creator's phone into jrx_htel, replacing whatever value was bound.
        if (creator != null) {
            String phone = creator.getString("phone");
            this.getModel().setValue("jrx_htel",phone);
        }
        if (csno != null) {
            // For sort 02, expenditure(false) clears the property-level flags that
            // beforeDoOperation raises during save and submit. The source-selection and
            // purchase-number fields are required unless jrx_usechapter contains "C". Example:
            // "A,B" makes both required, "A,C" makes both optional, and an empty value also leaves
            // them optional.
            if (csno.get("number").equals("02")) {
                this.expenditure(false);
                String usechapter = (String) getModel().getValue("jrx_usechapter");
                if (usechapter!=null&&!usechapter.contains("C")){
                    FieldEdit selectway = this.getView().getControl("jrx_selectway");
                    selectway.setMustInput(true);
                    FieldEdit purchasenum = this.getView().getControl("jrx_purchasenum");
                    purchasenum.setMustInput(true);
                }else {
                    FieldEdit selectway = this.getView().getControl("jrx_selectway");
                    selectway.setMustInput(false);
                    FieldEdit purchasenum = this.getView().getControl("jrx_purchasenum");
                    purchasenum.setMustInput(false);
                }
            } else {
                // For every other sort only the property-level flags are cleared; control flags
                // set elsewhere are left as they are.
                FieldEdit selectway = this.getView().getControl("jrx_selectway");
                TextProp property = (TextProp) selectway.getProperty();
                property.setMustInput(false);
                FieldEdit purchasenum = this.getView().getControl("jrx_purchasenum");
                TextProp property2 = (TextProp) purchasenum.getProperty();
                property2.setMustInput(false);
            }
        }
        // Payment-entry required flags depend only on the sort, and the footer totals must be
        // drawn after all clearing above.
        setpayment();
        Texttotal();
    }

    /**
     * Every control flag is set to true whatever b is; b drives only the property-level flag on
     * the twelve fields. beforeDoOperation passes true for save and submit on sort 02, and
     * afterDoOperation and afterBindData pass false, so the property flag is raised only between
     * those calls.
     */
    public void expenditure(boolean b) {
        FieldEdit jrxShifouzhibaojin = (FieldEdit) getControl("jrx_shifouzhibaojin");
        jrxShifouzhibaojin.setMustInput(true);
        ComboProp jrxShifouzhibaojinProperty=(ComboProp) jrxShifouzhibaojin.getProperty();
        jrxShifouzhibaojinProperty.setMustInput(b);
        FieldEdit jrxPlaceofperformance = (FieldEdit) getControl("jrx_placeofperformance");
        jrxPlaceofperformance.setMustInput(true);
        TextProp jrxPlaceofperformanceProperty=(TextProp) jrxPlaceofperformance.getProperty();
        jrxPlaceofperformanceProperty.setMustInput(b);
        FieldEdit jrxCurrency = (FieldEdit) getControl("jrx_currency");
        jrxCurrency.setMustInput(true);
        ComboProp jrxCurrencyProperty=(ComboProp) jrxCurrency.getProperty();
        jrxCurrencyProperty.setMustInput(b);
        FieldEdit jrxSettlementtype = (FieldEdit) getControl("jrx_settlementtype");
        jrxSettlementtype.setMustInput(true);
        ComboProp jrxSettlementtypeProperty=(ComboProp) jrxSettlementtype.getProperty();
        jrxSettlementtypeProperty.setMustInput(b);
        FieldEdit jrxContractchange = (FieldEdit) getControl("jrx_contractchange");
        jrxContractchange.setMustInput(true);
        ComboProp jrxContractchangeProperty=(ComboProp) jrxContractchange.getProperty();
        jrxContractchangeProperty.setMustInput(b);
        FieldEdit jrxSupplementaryagreeme = (FieldEdit) getControl("jrx_supplementaryagreeme");
        jrxSupplementaryagreeme.setMustInput(true);
        ComboProp jrxSupplementaryagreemeProperty=(ComboProp) jrxSupplementaryagreeme.getProperty();
        jrxSupplementaryagreemeProperty.setMustInput(b);
        FieldEdit jrxTypeofprocurement = (FieldEdit) getControl("jrx_typeofprocurement");
        jrxTypeofprocurement.setMustInput(true);
        ComboProp jrxTypeofprocurementProperty=(ComboProp) jrxTypeofprocurement.getProperty();
        jrxTypeofprocurementProperty.setMustInput(b);
        FieldEdit jrxProcurement = (FieldEdit) getControl("jrx_procurement");
        jrxProcurement.setMustInput(true);
        ComboProp jrxProcurementProperty=(ComboProp) jrxProcurement.getProperty();
        jrxProcurementProperty.setMustInput(b);
        FieldEdit jrxPurchaseclassify = (FieldEdit) getControl("jrx_purchaseclassify");
        jrxPurchaseclassify.setMustInput(true);
        ComboProp jrxPurchaseclassifyProperty=(ComboProp) jrxPurchaseclassify.getProperty();
        jrxPurchaseclassifyProperty.setMustInput(b);
        FieldEdit jrxExclusive = (FieldEdit) getControl("jrx_exclusive");
        jrxExclusive.setMustInput(true);
        ComboProp jrxExclusiveProperty=(ComboProp) jrxExclusive.getProperty();
        jrxExclusiveProperty.setMustInput(b);
        FieldEdit jrxAgency = (FieldEdit) getControl("jrx_agency");
        jrxAgency.setMustInput(true);
        ComboProp jrxAgencyProperty=(ComboProp) jrxAgency.getProperty();
        jrxAgencyProperty.setMustInput(b);
        FieldEdit jrxCentralized = (FieldEdit) getControl("jrx_centralized");
        jrxCentralized.setMustInput(true);
        ComboProp jrxCentralizedProperty=(ComboProp) jrxCentralized.getProperty();
        jrxCentralizedProperty.setMustInput(b);
    }

    /**
     * Draws the jrx_payment footer. With jrx_entering A the summed ratio column is shown; with B
     * the summed amount is shown as a share of jrx_cstax. Sort 02 uses the payment columns, sorts
     * 03 and 04 get no footer, and every other chosen sort uses the returned columns. With no sort
     * or any other entering value the footer is left unchanged.
     */
    private void Texttotal(){
        Object jrx_entering = getModel().getValue("jrx_entering");
        DynamicObject csno = (DynamicObject) getModel().getValue("jrx_csno");
        if ("A".equals(jrx_entering)){
            if (csno!=null&&"02".equals(csno.get("number"))){
                ratioTotalProportion("jrx_paymentratiotext","jrx_paymentratio");
            }else if (csno!=null&&!"02".equals(csno.get("number"))&& !"03".equals(csno.get("number"))&&!"04".equals(csno.get("number"))){
                ratioTotalProportion("jrx_returnedratiotext","jrx_returnedratio");
            }
        }else if ("B".equals(jrx_entering)){
            if (csno!=null&&"02".equals(csno.get("number"))){
                TotalProportion("jrx_paymentmoneytax","jrx_paymentratiotext");
            }else if (csno!=null&&!"02".equals(csno.get("number"))&& !"03".equals(csno.get("number"))&&!"04".equals(csno.get("number"))){
                TotalProportion("jrx_returnedmoneytax","jrx_returnedratiotext");
            }
        }
    }


    /**
     * Picks the panels and clears the field groups that do not fit the chosen sort. It runs on
     * bind and right after a jrx_csno pick, so switching the sort clears the other group at once.
     */
    private void tabEntry() {
        // Everything sort-dependent is hidden first, so only the branches below decide what
        // reappears; a new sort-dependent field must be added here and to the matching branch.
        getView().setVisible(false, entryName[0], entryName[1], entryName[2], entryName[3], "jrx_useal", "jrx_srqrhssf", "jrx_sno", "jrx_ssort");
        DynamicObject csno = (DynamicObject) this.getModel().getValue("jrx_csno");
        BasedataEdit pnum = this.getControl("jrx_pnum");
        BasedataEdit ecno = this.getControl("jrx_ecno");
        if (csno != null){
            String iesort = csno.getString("jrx_iesort");
            // jrx_iesort A shows panel 0 and jrx_srqrhssf, clears the out group, unticks
            // jrx_useal, and fixes jrx_opsort to A with the field locked.
            if  (!iesort.isEmpty() && "A".equals(iesort)){
                this.getView().setVisible(true,entryName[0]);
                this.getView().setVisible(true,"jrx_srqrhssf");
                clear(out);
                this.getModel().setValue("jrx_useal",false);
                this.getModel().setValue("jrx_opsort","A");
                this.getView().setEnable(false,"jrx_opsort");
            }else if (!iesort.isEmpty() && "B".equals(iesort)){
                this.getView().setVisible(true,entryName[1],"jrx_useal","jrx_sno","jrx_ssort");
                clear(input);
                this.getModel().setValue("jrx_opsort","B");
                this.getView().setEnable(false,"jrx_opsort");
            }else {
                this.getView().setEnable(true,"jrx_opsort");
            }

            // Sort 03 also shows panel 1 whatever its jrx_iesort is.
            if ("03".equals(csno.get("number"))){
                this.getView().setVisible(true,entryName[1]);
            }
            // When the sort has no money flag A, the amount group is cleared and the per-rate
            // contract tax rows go with it, so no rate totals remain without an amount.
            String ifmoney = csno.getString("jrx_ifmoney");
            if ("A".equals(ifmoney)){
                this.getView().setVisible(true,entryName[2]);
                this.getView().setVisible(true,entryName[3]);
            }else {
                clear(capproval);
                this.getModel().deleteEntryData("jrx_contracttax");
            }
        }else {
            clear(input);
            clear(out);
            clear(capproval);
            this.getModel().setValue("jrx_useal",false);
            this.getModel().deleteEntryData("jrx_contracttax");
        }
        getView().updateView("jrx_pnum");
    }

    /**
     * Writes null to each listed header field through the model. It uses no row index, so it suits
     * header fields only; entry fields go through clearInformation.
     */
    private void clear(String[] str){
        for (String name : str) {
            this.getModel().setValue(name,null);
        }
    }

    /**
     * When a contract tax row is removed, the sum check or advance-payment ratio is recomputed
     * from the remaining data.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        EntryProp entryProp = e.getEntryProp();
        if (entryProp.getName().equals("jrx_contracttax")){
            countNoTaxAmount();
        }
    }

    /**
     * Wires click, item-click, cell-click and F7 listeners. Fields given to
     * addBeforeF7SelectListener(this) are filtered in beforeF7Select; the lambdas react after a
     * pick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("jrx_opname");
        this.addItemClickListeners("tbmain");
        addClickListeners("jrx_selectway");
        addClickListeners("jrx_purchasenum");
        addClickListeners("jrx_buttonap");
        addClickListeners("jrx_lookpurchasing");
        // Picking a sort reapplies the panel layout and recomputes the sum check or ratio at once
        // instead of waiting for the next bind.
        BasedataEdit csno=this.getView().getControl("jrx_csno");
        EntryGrid teamEntry = this.getControl("jrx_contracttax");
        teamEntry.addCellClickListener(this);
        if (csno!=null){
            csno.addAfterF7SelectListener(args -> {
                tabEntry();
                countNoTaxAmount();
            });
        }
        // beforeF7Select has no jrx_csno branch, so this picker opens without an added filter.
        csno.addBeforeF7SelectListener(this);
        BasedataEdit pnum = this.getControl("jrx_pnum");
        pnum.addBeforeF7SelectListener(this);
        // After a project pick, jrx_bproduct is filled from the latest project approval.
        pnum.addAfterF7SelectListener(args -> {
            getbproduct();
        });
        BasedataEdit itemclassfield = this.getControl("jrx_itemclassfield");
        itemclassfield.addBeforeF7SelectListener(this);
        BasedataEdit projectnumber = this.getControl("jrx_projectnumber");
        projectnumber.addBeforeF7SelectListener(this);
        BasedataEdit jrx_paymenttaxrate = this.getControl("jrx_paymenttaxrate");
        jrx_paymenttaxrate.addBeforeF7SelectListener(this);
        BasedataEdit jrx_moneytaxrate = this.getControl("jrx_moneytaxrate");
        // The after-select listener is this instance; afterF7Select handles only the
        // jrx_moneytaxrate key.
        jrx_moneytaxrate.addAfterF7SelectListener(this);
    }

    /**
     * For a project with jrx_class A, the newest project approval whose jrx_projectno equals the
     * project number is queried, and its jrx_ascription is copied into jrx_bproduct. With no
     * project, another class or no approval found, the field is left as it was.
     */
    private void getbproduct() {
        DynamicObject pnum = (DynamicObject) getModel().getValue("jrx_pnum");
        if (pnum!=null&&"A".equals(pnum.get("jrx_class"))){
            QFilter filter = new QFilter("jrx_projectno", "=", pnum.get("number"));
            filter.and("jrx_newest","=",true);
            DynamicObject projectapproval = QueryServiceHelper.queryOne("jrx_projectapproval", "billno,jrx_ascription", filter.toArray());
            if (projectapproval!=null){
                getModel().setValue("jrx_bproduct",projectapproval.get("jrx_ascription"));
            }
        }
    }

    @Override
    public void accept(BeforeF7ViewDetailEvent beforeF7ViewDetailEvent) {

    }

    /**
     * Shows jrx_srqrhssf when the submit button is clicked; tabEntry hides it again on the next
     * bind unless the sort's jrx_iesort is A.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("bar_submit".equals(key)) {
            this.getView().setVisible(true,"jrx_srqrhssf");

        }
    }

    /**
     * Dispatches on the clicked control's key. Each list form is opened with a CloseCallBack whose
     * action id names the branch of closedCallBack that handles the selection.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // jrx_opsort A opens the customer list and B the supplier list, each as single selection
        // with the entity name as action id. C or an empty value opens nothing.
        if ("jrx_opname".equals(key)) {
            String opsort = (String) getModel().getValue("jrx_opsort");
            ListShowParameter showParameter=null;
            if ("A".equals(opsort)){
                showParameter = ShowFormHelper.createShowListForm("bd_customer", false);
                showParameter.setCloseCallBack(new CloseCallBack(this, "bd_customer"));
            }else if ("B".equals(opsort)){
                showParameter = ShowFormHelper.createShowListForm("bd_supplier", false);
                showParameter.setCloseCallBack(new CloseCallBack(this, "bd_supplier"));
            }
            if (showParameter != null) {
                this.getView().showForm(showParameter);
            }
        }
        // The source-selection picker lists only jrx_findsourcef7 records with billstatus C.
        if (key.equals("jrx_selectway")){
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("jrx_findsourcef7", false);
            showParameter.getListFilterParameter().setFilter(new QFilter("billstatus","=","C"));
            showParameter.setCloseCallBack(new CloseCallBack(this, "jrx_findsourcef7"));
            this.getView().showForm(showParameter);
        }

        // The list opened depends on jrx_basort: A to D open jrx_purreqbillf7, E opens
        // jrx_assetpurreqbill, and F and G open jrx_purreqbill, all with multiple selection. Any
        // other value, H included, opens nothing.
        if (key.equals("jrx_purchasenum")){
            Object basort = getModel().getValue("jrx_basort");
            if (basort!=null&&(basort.equals("A")||basort.equals("B")||basort.equals("C")||basort.equals("D"))){
                ListShowParameter showParameter = ShowFormHelper.createShowListForm("jrx_purreqbillf7", true);
                showParameter.setCloseCallBack(new CloseCallBack(this, "jrx_purreqbillf7"));
                this.getView().showForm(showParameter);
            }
            if (basort!=null&&basort.equals("E")){
                ListShowParameter showParameter = ShowFormHelper.createShowListForm("jrx_assetpurreqbill", true);
                showParameter.setCloseCallBack(new CloseCallBack(this, "jrx_assetpurreqbill"));
                this.getView().showForm(showParameter);
            }
            if (basort!=null&&(basort.equals("F")||basort.equals("G"))){
                // F is filtered on jrx_purtype A and G on jrx_purtype B. This is the reverse of
                // the mapping closedCallBack applies when a source bill is picked (A to F, B to
                // G).
                String Type="";
                Object _basort = getModel().getValue("jrx_basort");
                ListShowParameter showParameter = ShowFormHelper.createShowListForm("jrx_purreqbill", true);
                showParameter.setCloseCallBack(new CloseCallBack(this, "jrx_purreqbill"));
                if (_basort.equals("F")){
                    Type="A";
                }
                if (_basort.equals("G")){
                    Type="B";
                }
                QFilter qFilter = new QFilter("jrx_purtype", "=", Type);
                showParameter.getListFilterParameter().setFilter(qFilter);
                this.getView().showForm(showParameter);
            }
        }

        // Opens the source bill named by the number held in jrx_selectway, read-only in a modal
        // window. If no record has that number, jrx_basort is cleared and a tip is shown; an empty
        // number shows the same tip without clearing.
        if (key.equals("jrx_buttonap")){
            String selectway = (String) getModel().getValue("jrx_selectway");
            if (StringUtils.isNotEmpty(selectway)) {
                QFilter qFilter = new QFilter("number", "=", selectway);
                // Only the id is loaded; it is then used as the primary key of
                // jrx_purfindsourcebill, just as closedCallBack loads both entities with one key.
                DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle("jrx_findsourcef7", "id", new QFilter[]{qFilter});
                if (loadSingle != null) {
                    Object pkValue = loadSingle.getPkValue();
                    if (pkValue != null) {
                        BillShowParameter billShowParameter = new BillShowParameter();
                        billShowParameter.setPkId(pkValue);
                        billShowParameter.setFormId("jrx_purfindsourcebill");
                        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                        billShowParameter.setStatus(OperationStatus.VIEW);
                        getView().showForm(billShowParameter);
                    }
                } else {
                    getModel().setValue("jrx_basort",null);
                    getView().showTipNotification("\u672a\u67e5\u627e\u5230\u91c7\u8d2d\u5bfb\u6e90\u5355!");
                }
            }else {
                getView().showTipNotification("\u672a\u67e5\u627e\u5230\u91c7\u8d2d\u5bfb\u6e90\u5355!");
            }
        }

        // Opens the purchase request or requests behind jrx_purchasenum. The comma-joined value
        // chooses between a direct modal view for one bill number and a filtered list for several.
        if (key.equals("jrx_lookpurchasing")){
            String purchasenum = (String) getModel().getValue("jrx_purchasenum");
            if (purchasenum!=null) {
                Object basort = getModel().getValue("jrx_basort");
                if (basort!=null&&(basort.equals("A")||basort.equals("B")||basort.equals("C")||basort.equals("D"))) {
                    // For several A to D bills, the list is filtered by the ids stored in
                    // jrx_purchasenumpk rather than by bill number; a row picked there is opened
                    // by the billListSelect branch of closedCallBack.
                    if (purchasenum.contains(",")) {
                        ListShowParameter showParameter = ShowFormHelper.createShowListForm("jrx_purreqbillf7", false);
                        showParameter.setCloseCallBack(new CloseCallBack(this, "billListSelect"));
                        String purchasenumpk = (String) getModel().getValue("jrx_purchasenumpk");
                        if (purchasenumpk != null) {
                            String[] split = purchasenumpk.split(",");
                            QFilter qFilter = new QFilter("id", "in", split);
                            showParameter.getListFilterParameter().setFilter(qFilter);
                        }
                        this.getView().showForm(showParameter);
                    } else {
                        // A single number is resolved to an id through jrx_purreqbillf7 and shown
                        // as jrx_purreqbill, so both entities must share ids; if none is found a
                        // tip is shown.
                        QFilter qFilter = new QFilter("billno", "=", purchasenum);
                        DynamicObject purreqbillf7 = BusinessDataServiceHelper.loadSingle("jrx_purreqbillf7", "id", qFilter.toArray());
                        if (purreqbillf7 != null) {
                            BillShowParameter billShowParameter = new BillShowParameter();
                            billShowParameter.setPkId(purreqbillf7.getPkValue());
                            billShowParameter.setFormId("jrx_purreqbill");
                            billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                            billShowParameter.setStatus(OperationStatus.VIEW);
                            getView().showForm(billShowParameter);
                        } else {
                            getView().showTipNotification("\u672a\u67e5\u5230\u91c7\u8d2d\u7533\u8bf7\u5355\uff01");
                        }
                    }
                }
                // For E and for F or G, the list is always used, even for one number, filtered by
                // bill number; the pick is then opened by the jrx_assetpurreqbillopen or
                // jrx_viewpurreqbill branch.
                if (basort!=null&&basort.equals("E")){
                    String pk = (String) getModel().getValue("jrx_purchasenum");
                    if (pk!=null){
                        String[] split = pk.split(",");
                        ListShowParameter showParameter = ShowFormHelper.createShowListForm("jrx_assetpurreqbill", false);
                        showParameter.setCloseCallBack(new CloseCallBack(this, "jrx_assetpurreqbillopen"));
                        QFilter  qFilter = new QFilter("billno", "in", split);
                        showParameter.getListFilterParameter().setFilter(qFilter);
                        this.getView().showForm(showParameter);
                    }
                }
                if (basort!=null&&(basort.equals("F")||basort.equals("G"))){
                    String pk = (String) getModel().getValue("jrx_purchasenum");
                    if (pk!=null){
                        String[] split = pk.split(",");
                        ListShowParameter showParameter = ShowFormHelper.createShowListForm("jrx_purreqbill", false);
                        showParameter.setCloseCallBack(new CloseCallBack(this, "jrx_viewpurreqbill"));
                        QFilter  qFilter = new QFilter("billno", "in", split);
                        showParameter.getListFilterParameter().setFilter(qFilter);
                        this.getView().showForm(showParameter);
                    }
                }
            }
        }



    }

    /**
     * Each branch below tests the action id set when the list was opened. The branches are
     * independent ifs, so a new action id only needs its own branch. Most branches skip a null
     * return value, which is what a list closed without a selection gives.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent c) {
        super.closedCallBack(c);
        String actionId = c.getActionId();
        Object returnData = c.getReturnData();
        // A customer or supplier picked from the jrx_opname click fills the header counterparty
        // fields. Only the first selected key is used.
        if (returnData!=null&&("bd_customer".equals(actionId) || "bd_supplier".equals(actionId)) ){
            ListSelectedRowCollection li=(ListSelectedRowCollection) returnData;
            Object id = li.getPrimaryKeyValues()[0];
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, actionId);
            if ("bd_customer".equals(actionId) || "bd_supplier".equals(actionId)){
                DynamicObject csnoNumber = (DynamicObject) getModel().getValue("jrx_csno");
                // Only for sort 01 customers, the market type goes into jrx_crangesort and the
                // client type into jrx_clienttype; null or empty values clear them.
                if ("bd_customer".equals(actionId)&&csnoNumber!=null&&csnoNumber.get("number").equals("01")){
                    QFilter qFilter = new QFilter("id","=",li.getPrimaryKeyValues()[0].toString());
                    DynamicObject customer = BusinessDataServiceHelper.loadSingle("bd_customer", "id,jrx_markettype,jrx_clienttype", qFilter.toArray());
                    if (customer!=null){
                        String markettype = (String) customer.get("jrx_markettype");
                        if (markettype==null||markettype.equals("")){
                            getModel().setValue("jrx_crangesort",null);
                        }
                        if (markettype!=null&&!markettype.equals("")){
                            getModel().setValue("jrx_crangesort",markettype);
                        }
                        String clienttype = (String) customer.get("jrx_clienttype");
                        if (clienttype!=null){
                            getModel().setValue("jrx_clienttype",clienttype);
                        }else {
                            getModel().setValue("jrx_clienttype",null);
                        }
                    }
                    // The customer's social credit code links to the credit archive, whose
                    // jrx_resultlevel becomes jrx_ccreditlevel; with no archive the level is
                    // cleared.
                    String societycreditcode = (String) obj.get("societycreditcode");
                    QFilter qFilter2 = new QFilter("jrx_customer.societycreditcode","=",societycreditcode);
                    DynamicObject customerarchives = BusinessDataServiceHelper.loadSingle("jrx_customerarchives", "id,jrx_resultlevel", qFilter2.toArray());
                    if (customerarchives!=null){
                        getModel().setValue("jrx_ccreditlevel",customerarchives.get("jrx_resultlevel").toString());
                    }else {
                        getModel().setValue("jrx_ccreditlevel",null);
                    }
                    // The management record's jrx_type maps B to A and C to B in jrx_ccreditsort.
                    // A record with no type, or no record at all, gives C. Any other type leaves
                    // jrx_ccreditsort unchanged.
                    QFilter qFilter3 = new QFilter("jrx_credit", "=", societycreditcode);
                    DynamicObject customermanage = BusinessDataServiceHelper.loadSingle("jrx_customermanage", "id,jrx_type", qFilter3.toArray());
                    if (customermanage!=null){
                        String type = (String) customermanage.get("jrx_type");
                        if (type!=null) {
                            if (type.equals("B")){
                                getModel().setValue("jrx_ccreditsort","A");
                            }
                            if (type.equals("C")){
                                getModel().setValue("jrx_ccreditsort","B");
                            }
                        }else{
                            getModel().setValue("jrx_ccreditsort","C");
                        }
                    }else{
                        getModel().setValue("jrx_ccreditsort","C");
                    }
                    if ("bd_customer".equals(actionId)&&csnoNumber.get("number").equals("01")) {
                        getModel().setValue("jrx_unifycode", obj.get("societycreditcode"));
                    }
                }

                // These header fields are written for both customers and suppliers and for every
                // sort, after the sort 01 extras above.
                getModel().setValue("jrx_opname",obj.get("name"));
                getModel().setValue("jrx_opcorporater",obj.get("artificialperson"));
                getModel().setValue("jrx_opcontact",obj.get("linkman"));
                getModel().setValue("jrx_optel",obj.get("bizpartner_phone"));
                getModel().setValue("jrx_opadd_2",obj.get("bizpartner_address"));
                getModel().setValue("jrx_opemail_2",obj.get("postal_code"));
                getModel().setValue("jrx_unifycode",obj.get("societycreditcode"));
            }
        }
        // Joins the picked bill numbers and ids into comma lists, then drops the trailing comma.
        // Example: two picks with numbers P1 and P2 and ids 11 and 12 give jrx_purchasenum "P1,P2"
        // and jrx_purchasenumpk "11,12".
        if (actionId.equals("jrx_purreqbillf7")&&returnData!=null){
            StringBuffer buffer = new StringBuffer();
            StringBuffer BillPk = new StringBuffer();
            ListSelectedRowCollection seleectli = (ListSelectedRowCollection) returnData;
            if (seleectli!=null) {
                for (ListSelectedRow listSelectedRow : seleectli) {
                    BillPk.append(listSelectedRow.getPrimaryKeyValue().toString());
                    BillPk.append(",");
                    DynamicObject purreqbillf7 = BusinessDataServiceHelper.loadSingle(listSelectedRow.getPrimaryKeyValue(), "jrx_purreqbillf7");
                    buffer.append(purreqbillf7.get("billno"));
                    buffer.append(",");
                }
                buffer.deleteCharAt(buffer.length()-1);
                getModel().setValue("jrx_purchasenum",buffer.toString());
                BillPk.deleteCharAt(BillPk.length()-1);
                getModel().setValue("jrx_purchasenumpk",BillPk);
            }
        }
        // A picked source record first rebuilds the auto-added counterparty rows through
        // purfindsourcebill, then copies its number, purchase way and request number into the
        // header.
        if (actionId.equals("jrx_findsourcef7")&&returnData!=null){
            ListSelectedRowCollection li=(ListSelectedRowCollection) returnData;
            Object liPk = li.getPrimaryKeyValues()[0];
            purfindsourcebill(liPk);
            DynamicObject findsourcef7 = BusinessDataServiceHelper.loadSingle(liPk, "jrx_findsourcef7");
            if (findsourcef7!=null){
                getModel().setValue("jrx_selectway",findsourcef7.get("number"));
                Object purway = findsourcef7.get("jrx_purway");
                if (purway!=null&&purway!=""){
                    getModel().setValue("jrx_selectfs",purway);
                }
                Object purtype = findsourcef7.get("jrx_purtype");
                if (purtype!=null&&purtype!=""){
                    String type="";
                    // Maps the source record's jrx_purtype to a jrx_basort code: A to F, B to G, C
                    // to E and D to H. Any other non-empty type writes an empty code.
                    if (purtype.equals("A")){
                        type="F";
                    }else if (purtype.equals("B")){
                        type="G";
                    }else if (purtype.equals("C")){
                        type="E";
                    }else if ("D".equals(purtype)) {
                        type="H";
                    }
                    // jrx_basort is written before jrx_purchasenum because the jrx_basort branch
                    // of propertyChanged clears jrx_purchasenum; this order keeps the copied
                    // number.
                    getModel().setValue("jrx_basort",type);
                }
                Object purreq = findsourcef7.get("jrx_purreq");
                if (purreq!=null){
                    getModel().setValue("jrx_purchasenum",purreq);
                }
                // The same key is loaded as a jrx_purfindsourcebill to copy its bid and
                // search-type flags.
                DynamicObject purfindsourcebill = BusinessDataServiceHelper.loadSingle(liPk, "jrx_purfindsourcebill");
                getModel().setValue("jrx_isoutbid",purfindsourcebill.get("jrx_isoutbid"));
                getModel().setValue("jrx_findtype",purfindsourcebill.get("jrx_findtype"));
            }
        }
        // Opens the first row picked from the filtered list of several request bills in a
        // read-only modal view.
        if (actionId.equals("billListSelect")&&returnData!=null){
            ListSelectedRowCollection li=(ListSelectedRowCollection) returnData;
            Object liPk = li.getPrimaryKeyValues()[0];
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setPkId(liPk);
            billShowParameter.setFormId("jrx_purreqbill");
            billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            billShowParameter.setStatus(OperationStatus.VIEW);
            getView().showForm(billShowParameter);
        }

        // Customer picked for the selected counterparty row
        if (actionId.equals("bd_customers")){
            EntryGrid control = this.getControl("jrx_oppositentry");
            int[] selectRows = control.getSelectRows();
            ListSelectedRowCollection li=(ListSelectedRowCollection) returnData;
            if (li!=null){
                Object id = li.getPrimaryKeyValues()[0];
                DynamicObject kehuInfo = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(id.toString())), "bd_customer");
                if (kehuInfo!=null){
                    clearInformation(information,selectRows[0]);
                    this.getModel().setValue("jrx_itemclassfield",kehuInfo,selectRows[0]);
                    Object societycreditcode = kehuInfo.get("societycreditcode");
                    getModel().setValue("jrx_tongcode",societycreditcode,selectRows[0]);
                    Object name = kehuInfo.get("name");
                    getModel().setValue("jrx_dfnewname",name,selectRows[0]);
                    Object artificialperson = kehuInfo.get("artificialperson");
                    getModel().setValue("jrx_dflegalperson",artificialperson,selectRows[0]);
                    Object linkman = kehuInfo.get("linkman");
                    getModel().setValue("jrx_dflinkman",linkman,selectRows[0]);
                    Object bizpartner_phone = kehuInfo.get("bizpartner_phone");
                    getModel().setValue("jrx_dfphone",bizpartner_phone,selectRows[0]);
                    Object bizpartner_address = kehuInfo.get("bizpartner_address");
                    getModel().setValue("jrx_dfaddress",bizpartner_address,selectRows[0]);
                    Object postal_code = kehuInfo.get("postal_code");
                    getModel().setValue("jrx_dfmailbox",postal_code,selectRows[0]);
                    Object jrx_markettype = kehuInfo.get("jrx_markettype");
                    getModel().setValue("jrx_dffenlei",jrx_markettype,selectRows[0]);
                    Object clienttype = kehuInfo.get("jrx_clienttype");
                    getModel().setValue("jrx_kehutype",clienttype,selectRows[0]);
                    // With a credit code, the credit level defaults to D when no archive matches.
                    // The class maps management type B to A and C to B, and gives C when there is
                    // no management record.
                    if (societycreditcode!=null){
                        QFilter qFilter = new QFilter("jrx_customer.societycreditcode","=",societycreditcode);
                        DynamicObject customerarchives = BusinessDataServiceHelper.loadSingle("jrx_customerarchives", "jrx_resultlevel", qFilter.toArray());
                        if (customerarchives!=null){
                            Object resultlevel = customerarchives.get("jrx_resultlevel");
                            getModel().setValue("jrx_clentcreditdj",resultlevel,selectRows[0]);
                        }else {
                            getModel().setValue("jrx_clentcreditdj","D",selectRows[0]);
                        }
                        QFilter qFilter2 = new QFilter("jrx_credit", "=", societycreditcode);
                        DynamicObject customermanage = BusinessDataServiceHelper.loadSingle("jrx_customermanage", "jrx_type", qFilter2.toArray());
                        if (customermanage!=null){
                            Object type = customermanage.get("jrx_type");
                            if (type.equals("B")){
                                getModel().setValue("jrx_clentclass","A",selectRows[0]);
                            }
                            if (type.equals("C")){
                                getModel().setValue("jrx_clentclass","B",selectRows[0]);
                            }
                        }else{
                            getModel().setValue("jrx_clentclass","C",selectRows[0]);
                        }
                    }

                }
            }
        }
        // Supplier picked for the selected counterparty row
        if (actionId.equals("bd_suppliers")){
            EntryGrid control = this.getControl("jrx_oppositentry");
            int[] selectRows = control.getSelectRows();
            ListSelectedRowCollection li=(ListSelectedRowCollection) returnData;
            if (li!=null){
                Object id = li.getPrimaryKeyValues()[0];
                DynamicObject supplierInfo = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(id.toString())), "bd_supplier");
                if (supplierInfo!=null){
                    clearInformation(information,selectRows[0]);
                    this.getModel().setValue("jrx_itemclassfield",supplierInfo,selectRows[0]);
                    Object societycreditcode = supplierInfo.get("societycreditcode");
                    if (societycreditcode!=null){
                        getModel().setValue("jrx_tongcode",societycreditcode,selectRows[0]);
                    }
                    Object name = supplierInfo.get("name");
                    if (name!=null) {
                        getModel().setValue("jrx_dfnewname", name, selectRows[0]);
                    }
                    Object artificialperson = supplierInfo.get("artificialperson");
                    if (artificialperson!=null) {
                        getModel().setValue("jrx_dflegalperson", artificialperson, selectRows[0]);
                    }
                    Object linkman = supplierInfo.get("linkman");
                    if (linkman!=null) {
                        getModel().setValue("jrx_dflinkman", linkman, selectRows[0]);
                    }
                    Object bizpartner_phone = supplierInfo.get("bizpartner_phone");
                    if (bizpartner_phone!=null) {
                        getModel().setValue("jrx_dfphone", bizpartner_phone, selectRows[0]);
                    }
                    Object bizpartner_address = supplierInfo.get("bizpartner_address");
                    if (bizpartner_address!=null) {
                        getModel().setValue("jrx_dfaddress", bizpartner_address, selectRows[0]);
                    }
                    Object postal_code = supplierInfo.get("postal_code");
                    if (postal_code!=null) {
                        getModel().setValue("jrx_dfmailbox", postal_code, selectRows[0]);
                    }
                    DynamicObject enterpriseline = supplierInfo.getDynamicObject("jrx_enterpriseline");
                    if (enterpriseline!=null) {
                        getModel().setValue("jrx_qiyehauxin",enterpriseline.get("name"),selectRows[0]);
                    }
                    getModel().setValue("jrx_suppliernumber",supplierInfo,selectRows[0]);
                }
            }
        }

        // The picked users from the participant list are joined as the string form of each
        // selected row, comma-separated, into jrx_nodeparticipant.
        if ("participant".equals(actionId)){
            ListSelectedRowCollection li=(ListSelectedRowCollection) returnData;
            StringBuffer stringBuffer = new StringBuffer();
            if (li!=null){
                for (ListSelectedRow Pk : li) {
                    stringBuffer.append(Pk);
                    stringBuffer.append(",");
                }
                StringBuffer deleteCharAt = stringBuffer.deleteCharAt(stringBuffer.length() - 1);
                getModel().setValue("jrx_nodeparticipant",deleteCharAt.toString());
            }

        }

        if (actionId.equals("bd_suppliers")&&returnData!=null){
            ListSelectedRowCollection selectRows=(ListSelectedRowCollection) returnData;
            Object rowPk = selectRows.getPrimaryKeyValues()[0].toString();
        }

        if (actionId.equals("bd_customers")&&returnData!=null){
            ListSelectedRowCollection selectRows=(ListSelectedRowCollection) returnData;
            Object rowPk = selectRows.getPrimaryKeyValues()[0].toString();
        }

        // As in the jrx_purreqbillf7 branch, bill numbers and ids are joined with commas and the
        // trailing comma dropped; each id is parsed as a long before loading.
        if (actionId.equals("jrx_assetpurreqbill")){
            ListSelectedRowCollection li=(ListSelectedRowCollection) returnData;
            if (li!=null){
                StringBuffer buffer = new StringBuffer();
                StringBuffer pkBuffer = new StringBuffer();
                Object[] PK = li.getPrimaryKeyValues();
                for (Object pk : PK) {
                    DynamicObject assetpurreqbill = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(pk.toString())),  "jrx_assetpurreqbill");
                    buffer.append(assetpurreqbill.get("billno"));
                    buffer.append(",");
                    pkBuffer.append(assetpurreqbill.getPkValue());
                    pkBuffer.append(",");
                }
                getModel().setValue("jrx_purchasenum",buffer.deleteCharAt(buffer.length()-1));
                getModel().setValue("jrx_purchasenumpk",pkBuffer.deleteCharAt(pkBuffer.length()-1));
            }
        }

        if (actionId.equals("jrx_purreqbill")){
            ListSelectedRowCollection li=(ListSelectedRowCollection) returnData;
            if (li!=null){
                StringBuffer buffer = new StringBuffer();
                StringBuffer pkBuffer = new StringBuffer();
                Object[] PK = li.getPrimaryKeyValues();
                for (Object pk : PK) {
                    DynamicObject purreqbill = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(pk.toString())),  "jrx_purreqbill");
                    buffer.append(purreqbill.get("billno"));
                    buffer.append(",");
                    pkBuffer.append(purreqbill.getPkValue());
                    pkBuffer.append(",");
                }
                getModel().setValue("jrx_purchasenum",buffer.deleteCharAt(buffer.length()-1));
                getModel().setValue("jrx_purchasenumpk",pkBuffer.deleteCharAt(pkBuffer.length()-1));
            }
        }

        // Opens the first picked asset request read-only in a modal view; jrx_viewpurreqbill below
        // does the same for purchase requests.
        if (actionId.equals("jrx_assetpurreqbillopen")){
            ListSelectedRowCollection li=(ListSelectedRowCollection) returnData;
            if (li!=null){
                Object liPk = li.getPrimaryKeyValues()[0];
                BillShowParameter billShowParameter = new BillShowParameter();
                billShowParameter.setPkId(liPk);
                billShowParameter.setFormId("jrx_assetpurreqbill");
                billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                billShowParameter.setStatus(OperationStatus.VIEW);
                getView().showForm(billShowParameter);
            }
        }

        if (actionId.equals("jrx_viewpurreqbill")){
            ListSelectedRowCollection li=(ListSelectedRowCollection) returnData;
            if (li!=null){
                Object liPk = li.getPrimaryKeyValues()[0];
                BillShowParameter billShowParameter = new BillShowParameter();
                billShowParameter.setPkId(liPk);
                billShowParameter.setFormId("jrx_purreqbill");
                billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                billShowParameter.setStatus(OperationStatus.VIEW);
                getView().showForm(billShowParameter);
            }
        }
    }

    /**
     * Runs before each operation and can cancel it. The save and submit flags set here for sort 02
     * are reset in afterDoOperation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate source = (FormOperate) e.getSource();
        // clearPksave empties the participant list before the operation proceeds.
        if ("clearPksave".equals(source.getOperateKey())){
            getModel().setValue("jrx_nodeparticipant",null);
        }
        // On save for sort 01 the source-selection and purchase-number properties are made
        // optional, so those fields do not block the save.
        if ("save".equals(source.getOperateKey())){
            DynamicObject csno = (DynamicObject) getModel().getValue("jrx_csno");
            Object number = csno == null ? null : csno.get("number");
            if (number!=null&&number.equals("01")){
                FieldEdit selectway = this.getView().getControl("jrx_selectway");
                TextProp property = (TextProp) selectway.getProperty();
                property.setMustInput(false);
                FieldEdit purchasenum = this.getView().getControl("jrx_purchasenum");
                TextProp property2 = (TextProp) purchasenum.getProperty();
                property2.setMustInput(false);
            }
        }

        // Counterparty rows added automatically cannot be deleted. Only the entry's current row is
        // checked, and the message shows it 1-based: a current row index of 2 is reported as row
        // 3.
        if ("deleteentryinfo".equals(source.getOperateKey())) {
            int row = this.getModel().getEntryCurrentRowIndex("jrx_oppositentry");
            boolean bringout = (boolean) this.getModel().getValue("jrx_bringout", row);
            if (bringout) {
                this.getView().showMessage("\u7b2c" + (row + 1) + "\u884c\u4e3a\u7cfb\u7edf\u81ea\u52a8\u5e26\u51fa\uff0c\u4e0d\u5141\u8bb8\u5220\u9664\uff01");
                e.setCancel(true);
            }
        }
        // Raises the property-level required flags of expenditure's twelve fields just for save or
        // submit of sort 02.
        if ("save".equals(source.getOperateKey()) || "submit".equals(source.getOperateKey())) {
            DynamicObject csno = (DynamicObject) getModel().getValue("jrx_csno");
            if (csno!=null&&"02".equals(csno.get("number"))){
                this.expenditure(true);
            }
        }
    }

    /**
     * Runs after an operation. The save and submit branch lowers the flags raised in
     * beforeDoOperation whether the operation succeeded or not.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            DynamicObject csno = (DynamicObject) getModel().getValue("jrx_csno");
            if (csno!=null&&"02".equals(csno.get("number"))){
                this.expenditure(false);
            }
        }
        // When jrx_dcheck is ticked, opens a multi-select user list limited to the people
        // configured for one activity of the workflow that matches the contract sort.
        if (operateKey.equals("participant")){
            Boolean value = (Boolean) this.getModel().getValue("jrx_dcheck");
            if (value) {
                ListShowParameter showParameter = ShowFormHelper.createShowListForm("bos_user", true);
                showParameter.setCaption("\u53c2\u4e0e\u4eba");
                showParameter.setCloseCallBack(new CloseCallBack(this, "participant"));
                DynamicObject _csno = (DynamicObject) this.getModel().getValue("jrx_csno");
                Object number = _csno.get("number");
                if (number == null) {
                    return;
                }
                QFilter filterwf = null;
                // Sort numbers map to process keys: 01 to audit_3, 02 to 4, 03 to 5, 04 to 7, 05
                // to 6 and 06 to 8.
                if (number.equals("01")) {
                    filterwf = new QFilter("key", "=", "Proc_jrx_capproval_audit_3");
                }
                if (number.equals("02")) {
                    filterwf = new QFilter("key", "=", "Proc_jrx_capproval_audit_4");
                }
                if (number.equals("03")) {
                    filterwf = new QFilter("key", "=", "Proc_jrx_capproval_audit_5");
                }
                if (number.equals("04")) {
                    filterwf = new QFilter("key", "=", "Proc_jrx_capproval_audit_7");
                }
                if (number.equals("05")) {
                    filterwf = new QFilter("key", "=", "Proc_jrx_capproval_audit_6");
                }
                if (number.equals("06")) {
                    filterwf = new QFilter("key", "=", "Proc_jrx_capproval_audit_8");
                }
                // If no workflow model has that key, nothing opens and no message is shown.
                DynamicObject model = QueryServiceHelper.queryOne("wf_model", "id", filterwf.toArray());
                if (model != null) {
                    // Participant entries are matched on a fixed activity name, property
                    // allowlistor, type person, a task activity id chosen by sort, and the model
                    // id.
                    QFilter filters = new QFilter("activityname", "=", "\u76f8\u5173\u90e8\u95e8");
                    filters.and("property", "=", "allowlistor");
                    filters.and("type", "=", "person");
                    if (number.equals("01")) {
                        filters.and("taskactivityid", "=", "Proc_jrx_capproval_audit_3_YunzhijiaTask12");
                    }
                    if (number.equals("02")) {
                        filters.and("taskactivityid", "=", "Proc_jrx_capproval_audit_4_YunzhijiaTask31");
                    }
                    if (number.equals("03")) {
                        filters.and("taskactivityid", "=", "Proc_jrx_capproval_audit_5_YunzhijiaTask5");
                    }
                    if (number.equals("04")) {
                        filters.and("taskactivityid", "=", "Proc_jrx_capproval_audit_7_YunzhijiaTask2");
                    }
                    if (number.equals("05")) {
                        filters.and("taskactivityid", "=", "Proc_jrx_capproval_audit_6_YunzhijiaTask4");
                    }
                    if (number.equals("06")) {
                        filters.and("taskactivityid", "=", "Proc_jrx_capproval_audit_8_AuditTask1");
                    }
                    filters.and("modelid", "=", model.get("id"));
                    DynamicObjectCollection participantmodel = QueryServiceHelper.query("wf_participantmodel", "activityname,property,value", filters.toArray());
                    List<String> lists = new ArrayList<>();
                    // Each entry's value holds comma-separated user ids. Example: values "11,12"
                    // and "13" give the list [11, 12, 13] used as the id filter.
                    for (DynamicObject par : participantmodel) {
                        String values = par.getString("value");
                        String[] split = values.split(",");
                        for (String sp : split) {
                            lists.add(sp);
                        }
                    }
                    // With no configured ids, a notification is shown and the list is not opened.
                    if (lists.size() == 0) {
                        this.getView().showSuccessNotification("\u5c1a\u672a\u914d\u7f6e\u53c2\u4e0e\u4eba!");
                        return;
                    }
                    QFilter qFilter = new QFilter("id", "in", lists);
                    showParameter.getListFilterParameter().setFilter(qFilter);
                    this.getView().showForm(showParameter);
                }

            }
        }
    }

    /**
     * Fills one counterparty row from an other-unit record, mapping that entity's own field names
     * onto the row's fields.
     */
    private void otherunits(DynamicObject otherunits, int row) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(otherunits.getPkValue(), "jrx_otherunits");
        this.getModel().setValue("jrx_dflegalperson", obj.get("jrx_legalperson"), row);
        this.getModel().setValue("jrx_dflinkman", obj.get("jrx_linkman"), row);
        this.getModel().setValue("jrx_dfphone", obj.get("jrx_phone"), row);
        this.getModel().setValue("jrx_dfaddress", obj.get("jrx_site"), row);
        this.getModel().setValue("jrx_dfmailbox", obj.get("jrx_mailbox"), row);
        this.getModel().setValue("jrx_tongcode", obj.get("jrx_societycreditcode"), row);
    }


    /**
     * Handles every field change. The blocks are mostly independent ifs, so one change can trigger
     * several; jrx_pnum, for example, runs three blocks. index is the row of the first change and
     * matters only to the entry-field branches.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        int index = e.getChangeSet()[0].getRowIndex();
        String name = e.getProperty().getName();
        if ("jrx_shifouzhibaojin".equals(name)) {
            shifouzhibaojin();
        }
        if ("jrx_paymentmoney".equals(name)) {

        }
        if ("jrx_returnedmoney".equals(name)){

        }

        // A new contract amount gets its capital-letter text from NumberToCNHelper, and the sum
        // check or ratio is recomputed. The jrx_cstax test further down also redraws the footer.
        if ("jrx_cstax".equals(name)){
            BigDecimal cstax = (BigDecimal) getModel().getValue("jrx_cstax");
            String number2cnMontrayUnit = NumberToCNHelper.number2CNMontrayUnit(cstax);
            getModel().setValue("jrx_cscapital",number2cnMontrayUnit);
            countNoTaxAmount();
        }

        // The row's party type picks which loader fills the counterparty fields: supplier,
        // customer or other unit. Any other type fills nothing.
        if ("jrx_itemclassfield".equals(name)) {
            Object jczltype = this.getModel().getValue("jrx_jczltype", index);
            DynamicObject itemclassfield = (DynamicObject) this.getModel().getValue("jrx_itemclassfield", index);
            if ("bd_supplier".equals(jczltype)) {
                supplier(itemclassfield, index);
            } else if ("bd_customer".equals(jczltype)) {
                customer(itemclassfield, index);
            } else if ("jrx_otherunits".equals(jczltype)) {
                otherunits(itemclassfield, index);
            }
        }
        // Build the list of seal keepers from the chosen seals
        if ("jrx_cspecialseal".equals(name) || "jrx_oseal".equals(name) || "jrx_useal".equals(name)) {
            // Builds a comma list of fixed keeper strings for the ticked seals, in the fixed order
            // special seal, official seal, union seal. Example: only the last two ticked gives the
            // second and third strings joined by one comma.
            boolean cspecialseal = (boolean) getModel().getValue("jrx_cspecialseal");
            boolean oseal = (boolean) getModel().getValue("jrx_oseal");
            boolean useal = (boolean) getModel().getValue("jrx_useal");

            StringBuffer buffer = new StringBuffer();
            if (cspecialseal) {
                buffer.append("\u8d75\u4e00");
            }
            if (oseal) {
                if (buffer.length()!=0) {
                    buffer.append(",\u94b1\u4e8c");
                }else {
                    buffer.append("\u94b1\u4e8c");
                }
            }
            if (useal) {
                if (buffer.length()!=0) {
                    buffer.append(",\u5b59\u4e09");
                }else {
                    buffer.append("\u5b59\u4e09");
                }
            }
            getModel().setValue("jrx_sealers",buffer.toString());
        }
        // Any stage amount change re-adds all seven stages into jrx_cstax and rewrites its capital
        // text. Each is read as a BigDecimal and added, so all seven must hold a value. Example:
        // 100, 200 and five zeros give 300.
        if ("jrx_first".equals(name) || "jrx_second".equals(name) || "jrx_third".equals(name) || "jrx_fourth".equals(name) || "jrx_fifth".equals(name) || "jrx_sixth".equals(name) || "jrx_other".equals(name)) {
            BigDecimal first = (BigDecimal) getModel().getValue("jrx_first");
            BigDecimal second = (BigDecimal) getModel().getValue("jrx_second");
            BigDecimal third = (BigDecimal) getModel().getValue("jrx_third");
            BigDecimal fourth = (BigDecimal) getModel().getValue("jrx_fourth");
            BigDecimal fifth = (BigDecimal) getModel().getValue("jrx_fifth");
            BigDecimal sixth = (BigDecimal) getModel().getValue("jrx_sixth");
            BigDecimal other = (BigDecimal) getModel().getValue("jrx_other");
            BigDecimal sum = first.add(second).add(third).add(fourth).add(fifth).add(sixth).add(other);
            getModel().setValue("jrx_cstax", sum);
            String number2cnMontrayUnit = NumberToCNHelper.number2CNMontrayUnit(sum);
            getModel().setValue("jrx_cscapital",number2cnMontrayUnit);
            countNoTaxAmount();
        }
        // Only one of these two branches runs; a jrx_sumnotax change does not redraw the footer.
        if ("jrx_sumnotax".equals(name)){
            countNoTaxAmount();
        }else if ("jrx_cstax".equals(name) || "jrx_csnotax".equals(name)){
            Texttotal();
        }
        if("jrx_sdcnotax".equals(name) || "jrx_omcnotax".equals(name) || "jrx_shcnotax".equals(name) || "jrx_tscnotax".equals(name) || "jrx_taxsum".equals(name) ||"jrx_otherexpense".equals(name)){
            countNoTaxAmount();
        }
        // The rate percentage becomes a divisor: a rate of 6 gives 6/100 = 0.06 plus 1 = 1.06, and
        // a jrx_sumtax of 106 divided by it gives 100.00. A fixed remark is written on the row
        // when the rate's name equals a fixed string and the sort is 01.
        if ("jrx_taxrate".equals(name) || "jrx_sumtax".equals(name)) {
            DynamicObject taxrate = (DynamicObject) this.getModel().getValue("jrx_taxrate", index);
            if (taxrate!=null){
                BigDecimal tax = taxrate.getBigDecimal("taxrate");
                BigDecimal hundred = BigDecimal.valueOf(100);
                BigDecimal sumtax = (BigDecimal) this.getModel().getValue("jrx_sumtax", index);
                BigDecimal taxs = tax.divide(hundred, 2, RoundingMode.HALF_UP).add(BigDecimal.ONE);
                BigDecimal divide = sumtax.divide(taxs, 2, RoundingMode.HALF_UP);
                DynamicObject csno = (DynamicObject) getModel().getValue("jrx_csno");
                if ("\u589e\u503c\u7a0e6%".equals(taxrate.get("name").toString()) && csno.get("number").equals("01")) {
                    this.getModel().setValue("jrx_remarks", "\u9700\u8981\u529e\u7406\u6280\u672f\u5408\u540c\u8ba4\u5b9a\uff0c\u516c\u53f8\u4fdd\u7559\u4e24\u4efd\u539f\u4ef6\uff0c\u5408\u540c\u65e5\u671f\u7ed3\u675f\u4e4b\u524d\u8fd4\u56de", index);
                }
            }
        }
        // CBDUtils checks both date pairs with fixed messages whenever either date in a pair
        // changes.
        if ("jrx_sdate".equals(name) ||"jrx_edate".equals(name)){
            CBDUtils.beginDateAndEndDateCompare(this.getModel(),this.getView(),"jrx_sdate","jrx_edate","\u7ed3\u675f\u65f6\u95f4\u5fc5\u987b\u5927\u4e8e\u5f00\u59cb\u65f6\u95f4");
        }

        if ("jrx_wsdate".equals(name) ||"jrx_wedate".equals(name)){
            CBDUtils.beginDateAndEndDateCompare(this.getModel(),this.getView(),"jrx_wsdate","jrx_wedate","\u8d28\u4fdd\u91d1\u7ed3\u675f\u65f6\u95f4\u5fc5\u987b\u5927\u4e8e\u8d28\u4fdd\u91d1\u5f00\u59cb\u65f6\u95f4");
        }
        // For a project with a client name, the product comes from the project, and header
        // counterparty fields are copied from the customer whose name matches. Sort 02 clears
        // those fields again right after.
        if ("jrx_pnum".equals(name)) {
            DynamicObject project = (DynamicObject) getModel().getValue("jrx_pnum");
            if (project != null && project.get("jrx_clientname") != null && !"".equals(project.getString("jrx_clientname"))) {
                getModel().setValue("jrx_bproduct",project.get("jrx_ascription"));
                QFilter qf = new QFilter("name", "=", project.get("jrx_clientname"));
                DynamicObject obj = BusinessDataServiceHelper.loadSingle("bd_customer", "name,artificialperson,linkman,bizpartner_phone,bizpartner_address,postal_code", qf.toArray());
                if (obj!=null){
                    this.getModel().setValue("jrx_opname",obj.get("name"));
                    this.getModel().setValue("jrx_opcorporater",obj.get("artificialperson"));
                    this.getModel().setValue("jrx_opcontact",obj.get("linkman"));
                    this.getModel().setValue("jrx_optel",obj.get("bizpartner_phone"));
                    this.getModel().setValue("jrx_opadd_2",obj.get("bizpartner_address"));
                    this.getModel().setValue("jrx_opemail_2",obj.get("postal_code"));
                }
                DynamicObject csno = (DynamicObject) this.getModel().getValue("jrx_csno");
                if (csno!=null&&csno.get("number").equals("02")){
                    this.getModel().setValue("jrx_opname",null);
                    this.getModel().setValue("jrx_opcorporater",null);
                    this.getModel().setValue("jrx_opcontact",null);
                    this.getModel().setValue("jrx_optel",null);
                    this.getModel().setValue("jrx_opadd_2",null);
                    this.getModel().setValue("jrx_opemail_2",null);
                }
            }
            DynamicObject value = (DynamicObject) getModel().getValue("jrx_csno");
        } else if ("jrx_csno".equals(name)){
            DynamicObject value = (DynamicObject) getModel().getValue("jrx_pnum");
        }
        // Ticking jrx_unwanted hides the three approval fields and unticking shows them;
        // afterCreateNewData hides them on a new bill.
        if ("jrx_unwanted".equals(name)){
            boolean boolean_unwanted = (boolean) this.getModel().getValue("jrx_unwanted");
            if (boolean_unwanted){
                this.getView().setVisible(false, "jrx_director", "jrx_partycommittee", "jrx_office");
            }else {
                this.getView().setVisible(true, "jrx_director", "jrx_partycommittee", "jrx_office");
            }
        }
        // Second jrx_pnum block: the client name overwrites jrx_opname (even for sort 02), and a
        // non-empty credit code fills the market type, client type, credit level and class from
        // the customer, archive and management records.
        if ("jrx_pnum".equals(name)){
            DynamicObject pnum= (DynamicObject) this.getModel().getValue("jrx_pnum");
            if (pnum!=null){
                String clientname = pnum.getString("jrx_clientname");
                this.getModel().setValue("jrx_opname",clientname);
                String societycreditcode = pnum.getString("jrx_societycreditcode");
                if (societycreditcode!=""&&societycreditcode!=null){
                    getModel().setValue("jrx_unifycode",societycreditcode);
                    QFilter qFilter = new QFilter("societycreditcode","=",societycreditcode);
                    DynamicObject customer = BusinessDataServiceHelper.loadSingle("bd_customer", "id,jrx_markettype,jrx_clienttype", qFilter.toArray());
                    if (customer!=null){
                        getModel().setValue("jrx_clienttype",customer.get("jrx_clienttype"));
                        getModel().setValue("jrx_crangesort",customer.get("jrx_markettype"));
                    }else {
                        getModel().setValue("jrx_clienttype",null);
                        getModel().setValue("jrx_crangesort",null);
                    }
                    QFilter qFilter2 = new QFilter("jrx_customer.societycreditcode","=",societycreditcode);
                    DynamicObject customerarchives = BusinessDataServiceHelper.loadSingle("jrx_customerarchives", "id,jrx_resultlevel", qFilter2.toArray());
                    if (customerarchives!=null){
                        getModel().setValue("jrx_ccreditlevel",customerarchives.get("jrx_resultlevel"));
                    }else {
                        getModel().setValue("jrx_ccreditlevel",null);
                    }
                    QFilter qFilter3 = new QFilter("jrx_credit", "=", societycreditcode);
                    DynamicObject customermanage = BusinessDataServiceHelper.loadSingle("jrx_customermanage", "jrx_type,id", qFilter3.toArray());
                    if (customermanage!=null){
                        String type = customermanage.getString("jrx_type");
                        // Here jrx_type is copied as it is, while closedCallBack maps B to A and C
                        // to B; both paths default to C.
                        if (type != "" && type != null) {
                            getModel().setValue("jrx_ccreditsort",type);
                        }else {
                            getModel().setValue("jrx_ccreditsort","C");
                        }
                    }else{
                        getModel().setValue("jrx_ccreditsort","C");
                    }
                }
            }
        }

        // jrx_iffr is shown and required only for sort 03. The change and supplement fields are
        // shown and required only for sorts 02 and 03.
        if ("jrx_csno".equals(name)){
            DynamicObject csno = (DynamicObject) getModel().getValue("jrx_csno");
            Object number = csno == null ? null : csno.get("number");
            if (!"03".equals(number)){
                this.getView().setVisible(false, "jrx_iffr");
                FieldEdit control = this.getView().getControl("jrx_iffr");
                control.setMustInput(false);
            }else {
                this.getView().setVisible(true, "jrx_iffr");
                FieldEdit control = this.getView().getControl("jrx_iffr");
                control.setMustInput(true);
            }
            if (!"02".equals(number)&&!"03".equals(number)){
                this.getView().setVisible(false, "jrx_contractchange");
                this.getView().setVisible(false, "jrx_supplementaryagreeme");
                FieldEdit edit = this.getView().getControl("jrx_contractchange");
                FieldEdit sedit = this.getView().getControl("jrx_supplementaryagreeme");
                edit.setMustInput(false);
                sedit.setMustInput(false);
            }else {
                this.getView().setVisible(true, "jrx_contractchange");
                this.getView().setVisible(true, "jrx_supplementaryagreeme");
                FieldEdit edit = this.getView().getControl("jrx_contractchange");
                FieldEdit sedit = this.getView().getControl("jrx_supplementaryagreeme");
                edit.setMustInput(true);
                sedit.setMustInput(true);
            }
        }

        // Stamp duty by tax classification
        if ("jrx_taxclassify".equals(name)){
            Object value = getModel().getValue("jrx_taxclassify");
            if (value!=null&&!value.equals("")){
                if (value.equals("A")) {
                    BigDecimal bigDecimal = new BigDecimal("0.0003");
                    BigDecimal taxMoney = (BigDecimal) getModel().getValue("jrx_cstax");
                    BigDecimal multiply = taxMoney.multiply(bigDecimal);
                    getModel().setValue("jrx_stampduty",multiply);
                }
                if (value.equals("B")) {
                    BigDecimal bigDecimal = new BigDecimal("0.0003");
                    BigDecimal taxMoney = (BigDecimal) getModel().getValue("jrx_cstax");
                    BigDecimal multiply = taxMoney.multiply(bigDecimal);
                    getModel().setValue("jrx_stampduty",multiply);
                }
                if (value.equals("C")) {
                    BigDecimal bigDecimal = new BigDecimal("0.0005");
                    BigDecimal taxMoney = (BigDecimal) getModel().getValue("jrx_cstax");
                    BigDecimal multiply = taxMoney.multiply(bigDecimal);
                    getModel().setValue("jrx_stampduty",multiply);
                }
                if (value.equals("D")) {
                    BigDecimal bigDecimal = new BigDecimal("0.0003");
                    BigDecimal taxMoney = (BigDecimal) getModel().getValue("jrx_cstax");
                    BigDecimal multiply = taxMoney.multiply(bigDecimal);
                    getModel().setValue("jrx_stampduty",multiply);
                }
                if (value.equals("E")) {
                    BigDecimal bigDecimal = new BigDecimal("0.001");
                    BigDecimal taxMoney = (BigDecimal) getModel().getValue("jrx_cstax");
                    BigDecimal multiply = taxMoney.multiply(bigDecimal);
                    // E has a floor of 1. Example: 500 times 0.001 is 0.500, which is not above 1,
                    // so 1 is stored; exactly 1 also stores 1.
                    if (multiply.compareTo(new BigDecimal(1))==1){
                        getModel().setValue("jrx_stampduty",multiply);
                    }else{
                        getModel().setValue("jrx_stampduty",new BigDecimal(1));
                    }
                }
                if (value.equals("F")) {
                    BigDecimal bigDecimal = new BigDecimal("0.0005");
                    BigDecimal taxMoney = (BigDecimal) getModel().getValue("jrx_cstax");
                    BigDecimal multiply = taxMoney.multiply(bigDecimal);
                    getModel().setValue("jrx_stampduty",multiply);
                }
                if (value.equals("G")) {
                    BigDecimal bigDecimal = new BigDecimal("0.001");
                    BigDecimal taxMoney = (BigDecimal) getModel().getValue("jrx_cstax");
                    BigDecimal multiply = taxMoney.multiply(bigDecimal);
                    getModel().setValue("jrx_stampduty",multiply);
                }
                if (value.equals("H")) {
                    BigDecimal bigDecimal = new BigDecimal("0.00005");
                    BigDecimal taxMoney = (BigDecimal) getModel().getValue("jrx_cstax");
                    BigDecimal multiply = taxMoney.multiply(bigDecimal);
                    getModel().setValue("jrx_stampduty",multiply);
                }
                if (value.equals("I")) {
                    BigDecimal bigDecimal = new BigDecimal("0.001");
                    BigDecimal taxMoney = (BigDecimal) getModel().getValue("jrx_cstax");
                    BigDecimal multiply = taxMoney.multiply(bigDecimal);
                    getModel().setValue("jrx_stampduty",multiply);
                }
                if (value.equals("J")) {
                    BigDecimal bigDecimal = new BigDecimal("0.0003");
                    BigDecimal taxMoney = (BigDecimal) getModel().getValue("jrx_cstax");
                    BigDecimal multiply = taxMoney.multiply(bigDecimal);
                    getModel().setValue("jrx_stampduty",multiply);
                }
                if (value.equals("K")) {
                    BigDecimal bigDecimal = new BigDecimal("0.0005");
                    BigDecimal taxMoney = (BigDecimal) getModel().getValue("jrx_cstax");
                    BigDecimal multiply = taxMoney.multiply(bigDecimal);
                    getModel().setValue("jrx_stampduty",multiply);
                }
                if (value.equals("L")) {
                    BigDecimal bigDecimal = new BigDecimal("5");
                    getModel().setValue("jrx_stampduty",bigDecimal);
                }
            }else {
                // An empty classification resets the duty to zero.
                getModel().setValue("jrx_stampduty",0);
            }

        }

        // Each department entry of the signatory overwrites jrx_department, so the last entry
        // wins. An entry with no department, or with a fixed excluded name, clears the field.
        if ("jrx_signatory".equals(name)){
            DynamicObject user = (DynamicObject) getModel().getValue("jrx_signatory");
            if (user!=null) {
                DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(user.get("id"), "bos_user");
                DynamicObjectCollection obj_dept = loadSingle.getDynamicObjectCollection("entryentity");
                for (DynamicObject dynamicObject : obj_dept) {
                    DynamicObject Obj_dept = dynamicObject.getDynamicObject("dpt");
                    if (Obj_dept != null&&!"\u9886\u5bfc\u73ed\u5b50".equals(Obj_dept.getString("name"))) {
                        getModel().setValue("jrx_department",Obj_dept);
                    }else{
                        getModel().setValue("jrx_department",null);
                    }
                }
            }
        }

        // For the performer, the last department entry wins, with no exclusion.
        if ("jrx_performer".equals(name)){
            DynamicObject user = (DynamicObject) getModel().getValue("jrx_performer");
            if (user!=null){
                DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(user.get("id"), "bos_user");
                DynamicObjectCollection obj_dept = loadSingle.getDynamicObjectCollection("entryentity");
                for (DynamicObject dynamicObject : obj_dept) {
                    DynamicObject Obj_dept = dynamicObject.getDynamicObject("dpt");
                    getModel().setValue("jrx_performerorg",Obj_dept);
                }
            }
        }
        // The selection method is cleared first, so a cleared purchase number, or one without a
        // purchase way, leaves it empty.
        if ("jrx_bano".equals(name)){
            getModel().setValue("jrx_selectfs",null);
            DynamicObject bano = (DynamicObject) getModel().getValue("jrx_bano");
            if (bano!=null){
                DynamicObject purway = bano.getDynamicObject("jrx_purway");
                if (bano!=null&&purway!=null){
                    getModel().setValue("jrx_selectfs",purway.getPkValue());
                }
            }
        }

        // For opsort C with sorts 03 to 06, the jrx_opname item metadata gets "eb" true; every
        // other non-null opsort gets "eb" false. showEditButton stays true in both.
        if ("jrx_opsort".equals(name)){
            String opsort = (String) getModel().getValue("jrx_opsort");
            DynamicObject csno = (DynamicObject) getModel().getValue("jrx_csno");
            String number = csno == null ? null : (String) csno.get("number");
            if (opsort!=null){
                if (opsort.equals("C")&&number!=null&&(number.equals("03")||number.equals("04")||number.equals("05")||number.equals("06"))){
                    HashMap<String,Object> fieldMap=new HashMap<String,Object>();
                    HashMap<String,Object> itemMap = new HashMap<String, Object>();
                    itemMap.put("eb", true);
                    itemMap.put("showEditButton", true);
                    fieldMap.put("item",itemMap);
                    this.getView().updateControlMetadata("jrx_opname", fieldMap);
                }else {
                    HashMap<String,Object> fieldMap=new HashMap<String,Object>();
                    HashMap<String,Object> itemMap = new HashMap<String, Object>();
                    itemMap.put("eb", false);
                    itemMap.put("showEditButton", true);
                    fieldMap.put("item",itemMap);
                    this.getView().updateControlMetadata("jrx_opname", fieldMap);
                }
            }
        }

        // Only sort 02 reacts. A cleared supplier clears jrx_enterprise but leaves the
        // counterparty header fields unchanged.
        if ("jrx_sno".equals(name)){
            DynamicObject csno = (DynamicObject) getModel().getValue("jrx_csno");
            String htfl = (String) csno.get("number");
            if ("jrx_sno".equals(name)&&htfl.equals("02")) {
                DynamicObject sno = (DynamicObject) getModel().getValue("jrx_sno");
                if (sno != null) {
                    DynamicObject enterpriseline = sno.getDynamicObject("jrx_enterpriseline");
                    if (enterpriseline!=null){
                        getModel().setValue("jrx_enterprise",enterpriseline.get("name"));
                    }
                } else {
                    getModel().setValue("jrx_enterprise",null);
                }
                if (sno != null) {
                    getModel().setValue("jrx_opname",sno.get("name"));
                    getModel().setValue("jrx_opcorporater",sno.get("artificialperson"));
                    getModel().setValue("jrx_opcontact",sno.get("linkman"));
                    getModel().setValue("jrx_optel",sno.get("bizpartner_phone"));
                    getModel().setValue("jrx_opadd_2",sno.get("bizpartner_address"));
                    getModel().setValue("jrx_opemail_2",sno.get("postal_code"));
                }
            }
        }

        // For sorts 03 to 06, a credit code sets jrx_opsort: A if a customer has it, whether or
        // not a supplier does too; B if only a supplier has it; C if neither does.
        if ("jrx_unifycode".equals(name)){
            DynamicObject csno = (DynamicObject) getModel().getValue("jrx_csno");
            String customParam = csno == null ? null : (String) csno.get("number");
            if (customParam!=null&&(customParam.equals("03")||customParam.equals("04")||customParam.equals("05")||customParam.equals("06"))){
                String unifycode = (String) getModel().getValue("jrx_unifycode");
                if (unifycode!=null&&unifycode!=""){
                    QFilter qFilter = new QFilter("societycreditcode", "=", unifycode);
                    DynamicObject customer = BusinessDataServiceHelper.loadSingle("bd_customer", "id", qFilter.toArray());
                    DynamicObject supplier = BusinessDataServiceHelper.loadSingle("bd_supplier", "id", qFilter.toArray());
                    if (customer!=null&&supplier!=null){
                        getModel().setValue("jrx_opsort","A");
                    }else if (customer==null&&supplier==null){
                        getModel().setValue("jrx_opsort","C");
                    }else if (customer!=null){
                        getModel().setValue("jrx_opsort","A");
                    }else if (supplier!=null){
                        getModel().setValue("jrx_opsort","B");
                    }
                }
            }
        }

        // Stamp duty per tax row
        if ("jrx_smfl".equals(name)||"jrx_sumtax".equals(name)){
            // Per-row stamp duty on the contract tax entry uses the same rates as jrx_taxclassify,
            // written to jrx_yhs; entrySumm then totals all rows into jrx_stampduty. Example:
            // jrx_sumtax 10000 with A gives 3.0000 on that row.
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            Object value = getModel().getValue("jrx_smfl",rowIndex);
            Object sumtax = getModel().getValue("jrx_sumtax",rowIndex);
            if (value!=null&&sumtax!=null){
                if (value.equals("A")) {
                    BigDecimal bigDecimal = new BigDecimal("0.0003");
                    BigDecimal taxMoney = (BigDecimal) getModel().getValue("jrx_sumtax",rowIndex);
                    BigDecimal multiply = taxMoney.multiply(bigDecimal);
                    getModel().setValue("jrx_yhs",multiply,rowIndex);
                    entrySumm();
                }
                if (value.equals("B")) {
                    BigDecimal bigDecimal = new BigDecimal("0.0003");
                    BigDecimal taxMoney = (BigDecimal) getModel().getValue("jrx_sumtax",rowIndex);
                    BigDecimal multiply = taxMoney.multiply(bigDecimal);
                    getModel().setValue("jrx_yhs",multiply,rowIndex);
                    entrySumm();
                }
                if (value.equals("C")) {
                    BigDecimal bigDecimal = new BigDecimal("0.0005");
                    BigDecimal taxMoney = (BigDecimal) getModel().getValue("jrx_sumtax",rowIndex);
                    BigDecimal multiply = taxMoney.multiply(bigDecimal);
                    getModel().setValue("jrx_yhs",multiply,rowIndex);
                    entrySumm();
                }
                if (value.equals("D")) {
                    BigDecimal bigDecimal = new BigDecimal("0.0003");
                    BigDecimal taxMoney = (BigDecimal) getModel().getValue("jrx_sumtax",rowIndex);
                    BigDecimal multiply = taxMoney.multiply(bigDecimal);
                    getModel().setValue("jrx_yhs",multiply,rowIndex);
                    entrySumm();
                }
                if (value.equals("E")) {
                    BigDecimal bigDecimal = new BigDecimal("0.001");
                    BigDecimal taxMoney = (BigDecimal) getModel().getValue("jrx_sumtax",rowIndex);
                    BigDecimal multiply = taxMoney.multiply(bigDecimal);
                    if (multiply.compareTo(new BigDecimal(1))==1){
                        getModel().setValue("jrx_yhs",multiply,rowIndex);
                    }else{
                        getModel().setValue("jrx_yhs",new BigDecimal(1),rowIndex);
                    }
                    entrySumm();
                }
                if (value.equals("F")) {
                    BigDecimal bigDecimal = new BigDecimal("0.0005");
                    BigDecimal taxMoney = (BigDecimal) getModel().getValue("jrx_sumtax",rowIndex);
                    BigDecimal multiply = taxMoney.multiply(bigDecimal);
                    getModel().setValue("jrx_yhs",multiply,rowIndex);
                    entrySumm();
                }
                if (value.equals("G")) {
                    BigDecimal bigDecimal = new BigDecimal("0.001");
                    BigDecimal taxMoney = (BigDecimal) getModel().getValue("jrx_sumtax",rowIndex);
                    BigDecimal multiply = taxMoney.multiply(bigDecimal);
                    getModel().setValue("jrx_yhs",multiply,rowIndex);
                    entrySumm();
                }
                if (value.equals("H")) {
                    BigDecimal bigDecimal = new BigDecimal("0.00005");
                    BigDecimal taxMoney = (BigDecimal) getModel().getValue("jrx_sumtax",rowIndex);
                    BigDecimal multiply = taxMoney.multiply(bigDecimal);
                    getModel().setValue("jrx_yhs",multiply,rowIndex);
                    entrySumm();
                }
                if (value.equals("I")) {
                    BigDecimal bigDecimal = new BigDecimal("0.001");
                    BigDecimal taxMoney = (BigDecimal) getModel().getValue("jrx_sumtax",rowIndex);
                    BigDecimal multiply = taxMoney.multiply(bigDecimal);
                    getModel().setValue("jrx_yhs",multiply,rowIndex);
                    entrySumm();
                }
                if (value.equals("J")) {
                    BigDecimal bigDecimal = new BigDecimal("0.0003");
                    BigDecimal taxMoney = (BigDecimal) getModel().getValue("jrx_sumtax",rowIndex);
                    BigDecimal multiply = taxMoney.multiply(bigDecimal);
                    getModel().setValue("jrx_yhs",multiply,rowIndex);
                    entrySumm();
                }
                if (value.equals("K")) {
                    BigDecimal bigDecimal = new BigDecimal("0.0005");
                    BigDecimal taxMoney = (BigDecimal) getModel().getValue("jrx_sumtax",rowIndex);
                    BigDecimal multiply = taxMoney.multiply(bigDecimal);
                    getModel().setValue("jrx_yhs",multiply,rowIndex);
                    entrySumm();
                }
                // For L the header jrx_stampduty is set to 5, and entrySumm then rewrites it from
                // the rows' jrx_yhs values.
                if (value.equals("L")) {
                    BigDecimal bigDecimal = new BigDecimal("5");
                    getModel().setValue("jrx_stampduty",bigDecimal);
                    entrySumm();
                }
                // M or an empty code zeroes both the header duty and the row's jrx_yhs.
                if ("M".equals(value)|| StringUtils.isEmpty(value.toString())){
                    getModel().setValue("jrx_stampduty",0);
                    getModel().setValue("jrx_yhs",0,rowIndex);
                }
            }
        }
        // Clearing the party on a row that had one nulls the row's information fields, so no
        // details from the old party remain.
        if("jrx_itemclassfield".equals(name)){
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            Object newValue = e.getChangeSet()[0].getNewValue();
            Object oldValue = e.getChangeSet()[0].getOldValue();
            if ((newValue==null || newValue.equals("")) && oldValue!=null){
                clearInformation(information,rowIndex);
            }
        }

        DynamicObject csno = (DynamicObject) getModel().getValue("jrx_csno");
        if (csno != null) {
            Object number = csno.get("number");
            // Repeats the afterBindData rule for sort 02 on each jrx_usechapter change, setting
            // control and property flags together.
            if (number.equals("02") && "jrx_usechapter".equals(name)) {
                String usechapter = (String) getModel().getValue("jrx_usechapter");
                if (usechapter!=null&&!usechapter.contains("C")){
                    FieldEdit selectway = this.getView().getControl("jrx_selectway");
                    selectway.setMustInput(true);
                    TextProp property = (TextProp) selectway.getProperty();
                    property.setMustInput(true);
                    FieldEdit purchasenum = this.getView().getControl("jrx_purchasenum");
                    purchasenum.setMustInput(true);
                    TextProp property2 = (TextProp) purchasenum.getProperty();
                    property2.setMustInput(true);
                }else {
                    FieldEdit selectway = this.getView().getControl("jrx_selectway");
                    selectway.setMustInput(false);
                    TextProp property = (TextProp) selectway.getProperty();
                    property.setMustInput(false);
                    FieldEdit purchasenum = this.getView().getControl("jrx_purchasenum");
                    purchasenum.setMustInput(false);
                    TextProp property2 = (TextProp) purchasenum.getProperty();
                    property2.setMustInput(false);
                }
            }
        }
        if ("jrx_jczltype".equals(name)){
            Object newValue = e.getChangeSet()[0].getNewValue();
            Object oldValue = e.getChangeSet()[0].getOldValue();
            // Switching the party type between two non-empty values clears the information of the
            // first selected grid row; a first choice from empty clears nothing.
            if (!ObjectUtils.isEmpty(newValue) && !ObjectUtils.isEmpty(oldValue)){
                EntryGrid control = this.getControl("jrx_oppositentry");
                int[] selectRows = control.getSelectRows();
                clearInformation(information,selectRows[0]);
            }
        }

        // A new purchase category clears the purchase number, since the number belongs to a bill
        // type chosen by the old category.
        if ("jrx_basort".equals(name)){
            getModel().setValue("jrx_purchasenum",null);
        }
        // Third jrx_pnum block: rebuilds the auto-added counterparty row from the project's credit
        // code.
        if ("jrx_pnum".equals(name)){
            pnum();
        }
        // A new purchase number rebuilds the project rows for sort 02.
        if ("jrx_purchasenum".equals(name)){
            purchasenum();
        }
        // -1 never equals a seq minus 1, so no payment row is left out when the per-rate totals
        // are recomputed for a rate change.
        if ("jrx_paymenttaxrate".equals(name)){
            int paymentRow = this.getModel().getEntryCurrentRowIndex("jrx_payment");
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            paymenttaxrate(oldValue,newValue,-1);
        }
        // An amount change regroups the with-tax totals per rate and, in amount entry mode B,
        // redraws the footer share.
        if ("jrx_paymentmoneytax".equals(name)||"jrx_returnedmoneytax".equals(name)){
            sumMoney(name,-1);
            Object jrx_entering = getModel().getValue("jrx_entering");
            if ("B".equals(jrx_entering)&&"jrx_paymentmoneytax".equals(name)){
                TotalProportion(name,"jrx_paymentratiotext");
            }else if ("B".equals(jrx_entering)&&"jrx_returnedmoneytax".equals(name)){
                TotalProportion(name,"jrx_returnedratiotext");
            }
        }
        // Net amounts are regrouped per rate, while a tax change only refreshes the header totals.
        if ("jrx_returnedmoney".equals(name) || "jrx_paymentmoney".equals(name) || "jrx_taxes".equals(name)){
            if ("jrx_returnedmoney".equals(name) || "jrx_paymentmoney".equals(name)) {
                sumNoTax(name, -1);
            }
            Totalnotax();
        }

        // Every payment row is reparsed, not just the changed one, so each row's text is
        // normalised and its numeric ratio synced.
        if ("jrx_paymentratiotext".equals(name)||"jrx_returnedratiotext".equals(name)){
            DynamicObjectCollection jrx_payment = this.getModel().getEntryEntity("jrx_payment");
            if ("jrx_paymentratiotext".equals(name)) {
                for (int i = 0; i < jrx_payment.size(); i++) {
                    Proportional("jrx_paymentratiotext", "jrx_paymentratio", i);
                }
            }
            if ("jrx_returnedratiotext".equals(name)){
                for (int i = 0; i < jrx_payment.size(); i++){
                    Proportional("jrx_returnedratiotext","jrx_returnedratio",i);
                }
            }
        }
        // A numeric ratio is mirrored into the text column as a percentage. Example: 0.25 times
        // 100 at scale 2 gives 25.00. In ratio entry mode A the footer sum is redrawn.
        if ("jrx_returnedratio".equals(name) || "jrx_paymentratio".equals(name)){
            int paymentRow = this.getModel().getEntryCurrentRowIndex("jrx_payment");
            BigDecimal nameBig = (BigDecimal) this.getModel().getValue(name, paymentRow);
            Object jrx_entering = getModel().getValue("jrx_entering");
            if (nameBig!=null){
                if  ("jrx_returnedratio".equals(name)){
                    getModel().setValue("jrx_returnedratiotext",nameBig.multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP),paymentRow);
                    if ("A".equals(jrx_entering)){
                        ratioTotalProportion("jrx_returnedratiotext",name);
                    }
                }else if ("jrx_paymentratio".equals(name)){
                    getModel().setValue("jrx_paymentratiotext",nameBig.multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP),paymentRow);
                    if ("A".equals(jrx_entering)){
                        ratioTotalProportion("jrx_paymentratiotext",name);
                    }
                }
            }
        }
        // Switching the entry mode empties the payment and contract tax entries, so rows are
        // entered again under the new mode.
        if ("jrx_entering".equals(name)){
            enteringclean();
        }
    }

    private void taxrateExclusive(int deleteRow) {
        DynamicObjectCollection jrx_contracttax = this.getModel().getEntryEntity("jrx_contracttax");
        DynamicObjectCollection jrx_payment = this.getModel().getEntryEntity("jrx_payment");
        DynamicObject csnos = (DynamicObject) getModel().getValue("jrx_csno");
        BigDecimal taxless;
        for (DynamicObject contracttax : jrx_contracttax) {
            taxless = new BigDecimal(BigInteger.ZERO);
            for (DynamicObject payment : jrx_payment) {
                if (contracttax.get("jrx_taxrate.id").equals(payment.get("jrx_paymenttaxrate.id"))&&payment.getInt("seq")-1!=deleteRow){
                    if (csnos!=null&&"02".equals(csnos.get("number"))) {
                        if (payment.getBigDecimal("jrx_paymentmoney")!=null) {
                            taxless = taxless.add(payment.getBigDecimal("jrx_paymentmoney"));
                        }
                    }else if (csnos!=null&&!"02".equals(csnos.get("number"))&&!"02".equals(csnos.get("number"))&&!"02".equals(csnos.get("number")) &&payment.getInt("seq")-1!=deleteRow&&payment.getBigDecimal("jrx_returnedmoney")!=null){
                        taxless = taxless.add(payment.getBigDecimal("jrx_returnedmoney"));
                    }
                }
            }
        }
    }

    /**
     * Deletes all rows of both entries without recomputing header totals.
     */
    private void enteringclean(){
        this.getModel().deleteEntryData("jrx_payment");
        this.getModel().deleteEntryData("jrx_contracttax");
    }

    /**
     * Sums the numeric ratio column and formats it as a percentage. Example: 0.3 and 0.7 give 1.0,
     * shown as "100.00%". The green colour key here is "fc".
     */
    private void ratioTotalProportion(String ratiokey,String mathratio){
        DynamicObjectCollection jrx_payment = this.getModel().getEntryEntity("jrx_payment");
        BigDecimal sumtotal = new BigDecimal(BigInteger.ZERO);
        for (DynamicObject payment : jrx_payment) {
            if (payment.getBigDecimal(mathratio)!=null){
                sumtotal = sumtotal.add(payment.getBigDecimal(mathratio));
            }
        }
        DecimalFormat format = new DecimalFormat("0.00%");
        String percentage = format.format(sumtotal);
        EntryGrid grid = this.getControl("jrx_payment");
        Map<String,String> map = new HashMap<String,String>();
        map.put(ratiokey,percentage);
        map.put("fc","green");
        grid.setFloatButtomData(map);
    }

    /**
     * Shows the summed amounts as a share of jrx_cstax. Example: 30000 over 100000 is 0.3000,
     * times 100 at scale 2 gives "30.00%". Both values must be above zero, otherwise the footer is
     * left as it was.
     */
    private void TotalProportion(String moneykey,String ratiokey){
        BigDecimal moneysum = new BigDecimal(BigInteger.ZERO);
        BigDecimal jrx_cstax = (BigDecimal) this.getModel().getValue("jrx_cstax");
        DynamicObjectCollection jrx_payment = this.getModel().getEntryEntity("jrx_payment");
        for (DynamicObject payment : jrx_payment) {
            if (payment.getBigDecimal(moneykey)!=null){
                moneysum=moneysum.add(payment.getBigDecimal(moneykey));
            }
        }
        if (jrx_cstax!=null&&moneysum!=null&&moneysum.compareTo(new BigDecimal(BigInteger.ZERO))==1&&jrx_cstax.compareTo(new BigDecimal(BigInteger.ZERO))==1){
            // Four decimal places before multiplying keep two exact digits after scaling: a share
            // of 1/3 gives 0.3333, then 33.33.
            BigDecimal percent = moneysum.divide(jrx_cstax, 4, RoundingMode.HALF_UP).multiply(new BigDecimal(100)).setScale(2);
            EntryGrid grid = this.getControl("jrx_payment");
            Map<String,String> map = new HashMap<String,String>();
            map.put(ratiokey,String.valueOf(percent.toString())+"%");
            map.put("forecolor","green");
            grid.setFloatButtomData(map);
        }
    }

    /**
     * Turns the ratio text on one row into a normalised percentage text and a fraction in the
     * numeric column. Example: "30" becomes "30.00%" with 0.3000, and "30%" stays "30%" with
     * 0.3000. Invalid text is cleared by numericalvalue.
     */
    private void Proportional(String text,String figure,int row){
        String ratiotext = (String) this.getModel().getValue(text,row);
        if (StringUtils.isNotEmpty(ratiotext)){
            int numericalvalue = numericalvalue(text,ratiotext,row);
            if (numericalvalue==0){
                BigDecimal percent = new BigDecimal( ratiotext);
                this.getModel().setValue(text,percent.setScale(2,RoundingMode.HALF_UP)+"%",row);
                BigDecimal figureBig = (BigDecimal) this.getModel().getValue(figure, row);
                // The numeric column is rewritten only when it differs. Example: a stored 0.3333
                // truncates to 33.33 and matches a text of 33.33, so it is kept; otherwise the
                // text divided by 100 at four places is stored.
                if (figureBig==null||(figureBig!=null&&(figureBig.multiply(new BigDecimal(100)).setScale(2,RoundingMode.DOWN)).compareTo(percent)!=0)) {
                    this.getModel().setValue(figure, percent.divide(new BigDecimal(100), 4, RoundingMode.HALF_UP), row);
                }
            }else if (numericalvalue==2){
                BigDecimal percent = new BigDecimal( ratiotext.substring(0, ratiotext.length() - 1));
                this.getModel().setValue(text,percent+"%",row);
                BigDecimal figureBig = (BigDecimal) this.getModel().getValue(figure, row);
                if (figureBig==null||(figureBig!=null&&(figureBig.multiply(new BigDecimal(100)).setScale(2,RoundingMode.DOWN)).compareTo(percent)!=0)) {
                    this.getModel().setValue(figure, percent.divide(new BigDecimal(100), 4, RoundingMode.HALF_UP), row);
                }
            }
        }
    }

    // Returns 0 for a plain number, 2 for a number ending in "%", 1 for invalid input (field is cleared)
    private int numericalvalue(String text,String ratiotext,int row){
        // A whitelist of single characters; the percent sign is handled apart and accepted only as
        // the last character.
        String[] digit = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9",".",};
        // Splitting on the empty pattern yields one string per character. Example: "12.5%" gives
        // "1", "2", ".", "5" and "%".
        String[] split = ratiotext.split("");
        for (int i=0;i<split.length;i++){
            String digitText=split[i];
            List<String> asList = Arrays.asList(digit);
            if (!asList.contains(digitText)){
                // Any character outside the whitelist fails unless it is a percent sign in the
                // last position. "5%0" fails, "50%" passes.
                if (!("%".equals(digitText)) || (i+1!=split.length)){
                    this.getView().showErrorNotification("\u6bd4\u4f8b\u586b\u5199\u9519\u8bef\uff01");
                    this.getModel().setValue(text,"",row);
                    return 1;
                }
            }
        }
        // The character check alone would pass "1.2.3" or a lone "."; the regex then requires
        // digits with at most one point, or a point followed by digits.
        String numberText = "%".equals(split[split.length-1]) ? ratiotext.substring(0, ratiotext.length() - 1) : ratiotext;
        if (!numberText.matches("\\d+\\.?\\d*|\\.\\d+")){
            this.getView().showErrorNotification("\u6bd4\u4f8b\u586b\u5199\u9519\u8bef\uff01");
            this.getModel().setValue(text,"",row);
            return 1;
        }
        if ("%".equals(split[split.length-1])){
            return 2;
        }
        return 0;
    }

    /**
     * Rebuilds the header net total and tax total from all payment rows. Sort 02 sums
     * jrx_paymentmoney, other sorts sum jrx_returnedmoney, and every row's jrx_taxes is added.
     * Example: taxes 6 and 3 give jrx_taxsum 9.
     */
    private void Totalnotax() {
        DynamicObject jrx_csno = (DynamicObject) this.getModel().getValue("jrx_csno");
        DynamicObjectCollection jrx_payment = this.getModel().getEntryEntity("jrx_payment");
        BigDecimal jrx_csnotax = new BigDecimal(BigInteger.ZERO);
        BigDecimal jrx_taxsum= new BigDecimal(BigInteger.ZERO);
        for (DynamicObject payment : jrx_payment) {
            jrx_taxsum=jrx_taxsum.add(payment.getBigDecimal("jrx_taxes"));
            if (!"02".equals(jrx_csno.get("number"))&& payment.getBigDecimal("jrx_returnedmoney")!=null){
                jrx_csnotax=jrx_csnotax.add(payment.getBigDecimal("jrx_returnedmoney"));
            }else if ("02".equals(jrx_csno.get("number"))&& payment.getBigDecimal("jrx_paymentmoney")!=null){
                jrx_csnotax=jrx_csnotax.add(payment.getBigDecimal("jrx_paymentmoney"));
            }
        }
        this.getModel().setValue("jrx_csnotax",jrx_csnotax);
        this.getModel().setValue("jrx_taxsum",jrx_taxsum);
    }

    // Keeps the contract tax entry in step with the tax rates used on the payment rows
    private void paymenttaxrate(DynamicObject oldValue,DynamicObject newValue,int paymentRow){
        DynamicObject jrx_csno = (DynamicObject) this.getModel().getValue("jrx_csno");
        // A new rate that has no contract tax row gets one, seeded from the amounts read without a
        // row index. If a row already exists, the per-rate totals are recomputed instead.
        if (newValue!=null){
            boolean whether=false;
            DynamicObjectCollection jrx_contracttax = this.getModel().getEntryEntity("jrx_contracttax");
            for (DynamicObject contracttax : jrx_contracttax) {
                if (contracttax.getDynamicObject("jrx_taxrate")!=null&&contracttax.get("jrx_taxrate.id").equals(newValue.get("id"))){
                    whether=true;
                    break;
                }
            }
            if (!whether){
                int row = this.getModel().createNewEntryRow("jrx_contracttax");
                getModel().setValue("jrx_taxrate",newValue,row);
                // Sorts other than 02, 03 and 04 use the returned columns; sort 02 uses the
                // payment columns. Sorts 03 and 04 get a row holding only the rate.
                if (jrx_csno != null && !"02".equals(jrx_csno.get("number"))&&!"03".equals(jrx_csno.get("number"))&&!"04".equals(jrx_csno.get("number"))) {
                    getModel().setValue("jrx_sumtax",getModel().getValue("jrx_returnedmoneytax"),row);
                    getModel().setValue("jrx_sumnotax",getModel().getValue("jrx_returnedmoney"),row);
                }else if (jrx_csno != null && "02".equals(jrx_csno.get("number"))){
                    getModel().setValue("jrx_sumtax",getModel().getValue("jrx_paymentmoneytax"),row);
                    getModel().setValue("jrx_sumnotax",getModel().getValue("jrx_paymentmoney"),row);
                }
            }else {
                if (jrx_csno != null && !"02".equals(jrx_csno.get("number"))&&!"03".equals(jrx_csno.get("number"))&&!"04".equals(jrx_csno.get("number"))) {
                    sumMoney("jrx_returnedmoneytax",paymentRow);
                    sumNoTax("jrx_returnedmoney",paymentRow);
                }else if (jrx_csno != null && "02".equals(jrx_csno.get("number"))){
                    sumMoney("jrx_paymentmoneytax",paymentRow);
                    sumNoTax("jrx_paymentmoney",paymentRow);
                }
            }
        }
        // When the old rate is still used elsewhere, its totals are recomputed; when it is not,
        // its contract tax row is deleted so no rate remains without payments.
        if (oldValue!=null){
            boolean whether=false;
            DynamicObjectCollection jrx_payment = this.getModel().getEntryEntity("jrx_payment");
            for (DynamicObject payment : jrx_payment) {
                // seq is 1-based, so seq - 1 is the row index compared with paymentRow. The row
                // being changed, or any row being deleted, does not count as still using the old
                // rate.
                if (payment.getDynamicObject("jrx_paymenttaxrate")!=null&&payment.get("jrx_paymenttaxrate.id").equals(oldValue.get("id"))&&!isDeletingRow(paymentRow,payment)){
                    whether=true;
                    break;
                }
            }
            if (whether){
                if (jrx_csno != null && !"02".equals(jrx_csno.get("number"))&&!"03".equals(jrx_csno.get("number"))&&!"04".equals(jrx_csno.get("number"))) {
                    sumMoney("jrx_returnedmoneytax",paymentRow);
                    sumNoTax("jrx_returnedmoney",paymentRow);
                }else if (jrx_csno != null && "02".equals(jrx_csno.get("number"))){
                    sumMoney("jrx_paymentmoneytax",paymentRow);
                    sumNoTax("jrx_paymentmoney",paymentRow);
                }
            }else{
                DynamicObjectCollection jrx_contracttax = this.getModel().getEntryEntity("jrx_contracttax");
                for (DynamicObject contracttax : jrx_contracttax) {
                    if (contracttax.getDynamicObject("jrx_taxrate")!=null&&contracttax.get("jrx_taxrate.id").equals(oldValue.get("id"))){
                        // seq is 1-based, so seq minus 1 is the row index to delete. The loop
                        // breaks right after, so the collection is not walked after it has
                        // changed.
                        this.getModel().deleteEntryRow("jrx_contracttax",contracttax.getInt("seq")-1);
                        if (jrx_csno != null && !"02".equals(jrx_csno.get("number"))&&!"03".equals(jrx_csno.get("number"))&&!"04".equals(jrx_csno.get("number"))) {
                            sumMoney("jrx_returnedmoneytax",paymentRow);
                            sumNoTax("jrx_returnedmoney",paymentRow);
                        }else if (jrx_csno != null && "02".equals(jrx_csno.get("number"))){
                            sumMoney("jrx_paymentmoneytax",paymentRow);
                            sumNoTax("jrx_paymentmoney",paymentRow);
                        }
                        break;
                    }
                }
            }
        }

    }

    /**
     * Example: a row with seq 3 has index 2. It counts as deleted when deleteRow is 2, or when 2
     * is in deletingRows during a multi-row delete.
     */
    private boolean isDeletingRow(int deleteRow, DynamicObject payment) {
        int seqRow = payment.getInt("seq") - 1;
        return seqRow == deleteRow || Arrays.stream(deletingRows).anyMatch(r -> r == seqRow);
    }

    /**
     * Groups with-tax amounts by the payment rate and writes each group's total into jrx_sumtax of
     * the contract tax row with that rate. Contract tax rows whose rate has no remaining amount
     * keep their value; paymenttaxrate removes such rows separately.
     */
    private void sumMoney(String moneytax,int deleteRow){
        Map<Object,BigDecimal> map = new HashMap<Object,BigDecimal>();
        DynamicObjectCollection jrx_payment = this.getModel().getEntryEntity("jrx_payment");
        for (DynamicObject payment : jrx_payment) {
            // Amounts are grouped by tax rate id, leaving out deleteRow and the rows being deleted.
            // Example: rows at 6% with 100 and 50 and a row at 9% with 30 give 6% -> 150 and
            // 9% -> 30.
            if (payment.getDynamicObject("jrx_paymenttaxrate")!=null&&map.containsKey(payment.get("jrx_paymenttaxrate.id"))&&!isDeletingRow(deleteRow,payment)){
                if (payment.getBigDecimal(moneytax)!=null) {
                    BigDecimal bigDecimal = map.get(payment.get("jrx_paymenttaxrate.id"));
                    map.put(payment.get("jrx_paymenttaxrate.id"), bigDecimal.add(payment.getBigDecimal(moneytax)));
                }
            }else if (payment.getDynamicObject("jrx_paymenttaxrate")!=null&&!map.containsKey(payment.get("jrx_paymenttaxrate.id"))&&!isDeletingRow(deleteRow,payment)){
                if (payment.getBigDecimal(moneytax)!=null) {
                    map.put(payment.get("jrx_paymenttaxrate.id"), payment.getBigDecimal(moneytax));
                }
            }
        }

        // Contract tax rows are addressed by seq minus 1, the same 1-based convention used for
        // payment rows.
        DynamicObjectCollection jrx_contracttax = this.getModel().getEntryEntity("jrx_contracttax");
        for (DynamicObject contracttax : jrx_contracttax) {
            if (contracttax.getDynamicObject("jrx_taxrate")!=null&&map.containsKey(contracttax.get("jrx_taxrate.id"))){
                getModel().setValue("jrx_sumtax",map.get(contracttax.get("jrx_taxrate.id")),contracttax.getInt("seq")-1);
            }
        }
    }

    /**
     * Same grouping as sumMoney, applied to net amounts and written to jrx_sumnotax. Example: 6%
     * rows with 94 and 47 give 141 on the 6% row.
     */
    private void sumNoTax(String moneytax,int deleteRow){
        Map<Object,BigDecimal> map1 = new HashMap<Object,BigDecimal>();
        DynamicObjectCollection jrx_payment = this.getModel().getEntryEntity("jrx_payment");
        for (DynamicObject payment : jrx_payment) {
            if (payment.getDynamicObject("jrx_paymenttaxrate")!=null&&map1.containsKey(payment.get("jrx_paymenttaxrate.id"))&&!isDeletingRow(deleteRow,payment)){
                if (payment.getBigDecimal(moneytax)!=null){
                    BigDecimal bigDecimal = map1.get(payment.get("jrx_paymenttaxrate.id"));
                    map1.put(payment.get("jrx_paymenttaxrate.id"),bigDecimal.add(payment.getBigDecimal(moneytax)));
                }
            }else if (payment.getDynamicObject("jrx_paymenttaxrate")!=null&&!map1.containsKey(payment.get("jrx_paymenttaxrate.id"))&&!isDeletingRow(deleteRow,payment)){
                if (payment.getBigDecimal(moneytax)!=null) {
                    map1.put(payment.get("jrx_paymenttaxrate.id"), payment.getBigDecimal(moneytax));
                }
            }
        }
        DynamicObjectCollection jrx_contracttax = this.getModel().getEntryEntity("jrx_contracttax");
        for (DynamicObject contracttax : jrx_contracttax) {
            if (contracttax.getDynamicObject("jrx_taxrate")!=null&&map1.containsKey(contracttax.get("jrx_taxrate.id"))){
                getModel().setValue("jrx_sumnotax",map1.get(contracttax.get("jrx_taxrate.id")),contracttax.getInt("seq")-1);
            }
        }
    }

    /**
     * Removes the previously auto-added counterparty rows, then adds one for a class A project
     * whose credit code matches a customer. jrx_jczltype is written before jrx_itemclassfield so
     * that propertyChanged routes the row to customer() when the party is set.
     */
    private void pnum(){
        DynamicObject pnum = (DynamicObject) getModel().getValue("jrx_pnum");
        deleteoppositentry();
        if (pnum!=null&&"A".equals(pnum.get("jrx_class"))){
            QFilter filter = new QFilter("societycreditcode", "=", pnum.getString("jrx_societycreditcode"));
            DynamicObject bd_customer = QueryServiceHelper.queryOne("bd_customer", "id,artificialperson", filter.toArray());
            if (bd_customer!=null){
                int row = this.getModel().createNewEntryRow("jrx_oppositentry");
                this.getModel().setValue("jrx_jczltype","bd_customer",row);
                this.getModel().setValue("jrx_itemclassfield",bd_customer.get("id"),row);
                this.getModel().setValue("jrx_bringout",true,row);
                if (StringUtils.isNotEmpty(bd_customer.getString("artificialperson"))) {
                    // The legal person is locked only when the customer has one, matching the
                    // check afterBindData makes on later binds.
                    getView().setEnable(false,row,new String[]{"jrx_dflegalperson"});
                }
            }
        }
    }

    /**
     * Copies the customer's contact, code, market type and client type onto the given row, then
     * the credit level (D when no archive) and the class (B to A, C to B, C when no management
     * record).
     */
    private void customer(DynamicObject customer, int row) {
        if (customer != null) {
            DynamicObject bd_customer = BusinessDataServiceHelper.loadSingle(customer.getPkValue(), "bd_customer");
            this.getModel().setValue("jrx_dflegalperson", bd_customer.get("artificialperson"), row);
            this.getModel().setValue("jrx_dflinkman", bd_customer.get("linkman"), row);
            this.getModel().setValue("jrx_dfphone", bd_customer.get("bizpartner_phone"), row);
            this.getModel().setValue("jrx_dfaddress", bd_customer.get("bizpartner_address"), row);
            this.getModel().setValue("jrx_dfmailbox", bd_customer.get("postal_code"), row);
            this.getModel().setValue("jrx_tongcode", bd_customer.get("societycreditcode"), row);
            this.getModel().setValue("jrx_dffenlei", bd_customer.get("jrx_markettype"), row);
            this.getModel().setValue("jrx_kehutype", bd_customer.get("jrx_clienttype"), row);
            Object societycreditcode = bd_customer.get("societycreditcode");
            if (societycreditcode!=null){
                QFilter qFilter = new QFilter("jrx_customer.societycreditcode","=",societycreditcode);
                DynamicObject customerarchives = BusinessDataServiceHelper.loadSingle("jrx_customerarchives", "jrx_resultlevel", qFilter.toArray());
                if (customerarchives!=null){
                    Object resultlevel = customerarchives.get("jrx_resultlevel");
                    getModel().setValue("jrx_clentcreditdj",resultlevel,row);
                }else {
                    getModel().setValue("jrx_clentcreditdj","D",row);
                }
                QFilter qFilter2 = new QFilter("jrx_credit", "=", societycreditcode);
                DynamicObject customermanage = BusinessDataServiceHelper.loadSingle("jrx_customermanage", "jrx_type", qFilter2.toArray());
                if (customermanage!=null){
                    Object type = customermanage.get("jrx_type");
                    if (type.equals("B")){
                        getModel().setValue("jrx_clentclass","A",row);
                    }
                    if (type.equals("C")){
                        getModel().setValue("jrx_clentclass","B",row);
                    }
                }else{
                    getModel().setValue("jrx_clentclass","C",row);
                }
            }

        }
    }

    /**
     * Copies supplier contact and code fields onto the row, plus the supplier id as the supplier
     * number and the enterprise line name when present.
     */
    private void supplier(DynamicObject supplier, int row) {
        if (supplier!=null){
            DynamicObject bd_supplier = BusinessDataServiceHelper.loadSingle(supplier.getPkValue(), "bd_supplier");
            this.getModel().setValue("jrx_dflegalperson",bd_supplier.get("artificialperson"),row);
            this.getModel().setValue("jrx_dflinkman",bd_supplier.get("linkman"),row);
            this.getModel().setValue("jrx_dfphone",bd_supplier.get("bizpartner_phone"),row);
            this.getModel().setValue("jrx_dfaddress",bd_supplier.get("bizpartner_address"),row);
            this.getModel().setValue("jrx_dfmailbox",bd_supplier.get("postal_code"),row);
            this.getModel().setValue("jrx_tongcode",bd_supplier.get("societycreditcode"),row);
            this.getModel().setValue("jrx_suppliernumber",bd_supplier.get("id"),row);
            DynamicObject enterpriseline = bd_supplier.getDynamicObject("jrx_enterpriseline");
            if (enterpriseline!=null) {
                getModel().setValue("jrx_qiyehauxin",enterpriseline.get("name"),row);
            }
        }
    }

    /**
     * For jrx_iesort B, stores the sum of stage A payment amounts over jrx_cstax in jrx_aprate, or
     * zero when the amount is not positive. For A, stores whether the four cost fields plus
     * jrx_taxsum equal jrx_cstax.
     */
    public void countNoTaxAmount(){
        BigDecimal cstax = (BigDecimal) this.getModel().getValue("jrx_cstax");
        DynamicObject csno = (DynamicObject) this.getModel().getValue("jrx_csno");
        if (csno!=null) {
            String iesort = csno.getString("jrx_iesort");
            if (!iesort.isEmpty() && "B".equals(iesort)){
                BigDecimal first = BigDecimal.ZERO;
                DynamicObjectCollection jrx_payment = this.getModel().getEntryEntity("jrx_payment");
                if (cstax.compareTo(BigDecimal.ZERO)>0){
                    // Advance payment rate: sum of stage "A" payments over the contract amount
                    for (DynamicObject payment : jrx_payment) {
                        if (payment.getBigDecimal("jrx_paymentmoneytax") != null && "A".equals(payment.get("jrx_paymentstage"))){
                            first=first.add(payment.getBigDecimal("jrx_paymentmoneytax"));
                        }
                    }
                    // Divide with only a rounding mode keeps the scale of the dividend. Example:
                    // 30000.00 over 100000.00 gives 0.30, while with no stage A rows the unscaled
                    // zero gives 0.
                    BigDecimal multiply = first.divide(cstax, RoundingMode.HALF_UP).multiply(BigDecimal.ONE);
                    this.getModel().setValue("jrx_aprate",multiply);
                    return;
                }
                this.getModel().setValue("jrx_aprate",BigDecimal.ZERO);
            }else if (!iesort.isEmpty() && "A".equals(iesort)) {
                BigDecimal sdcnotax = (BigDecimal) this.getModel().getValue("jrx_sdcnotax");
                BigDecimal omcnotax = (BigDecimal) this.getModel().getValue("jrx_omcnotax");
                BigDecimal shcnotax = (BigDecimal) this.getModel().getValue("jrx_shcnotax");
                BigDecimal tscnotax = (BigDecimal) this.getModel().getValue("jrx_tscnotax");
                BigDecimal taxsum = (BigDecimal) this.getModel().getValue("jrx_taxsum");
                BigDecimal sumInput = sdcnotax.add(omcnotax).add(shcnotax).add(tscnotax).add(taxsum);
                // compareTo ignores scale, so 100.00 and 100.0 count as equal. A plain equals
                // would not.
                this.getModel().setValue("jrx_sumcheck",sumInput.compareTo(cstax)==0);
            }
        }
    }

    /**
     * Sets defaults on a new bill. The custom parameter htfl picks the contract sort by number,
     * sets the label text and presets settlement type, time limit or counterparty kind for that
     * sort.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObject creator=(DynamicObject) this.getModel().getValue("creator");
        getModel().setValue("jrx_sdate",null);
        getModel().setValue("jrx_edate",null);
        getView().setVisible(false, "jrx_director", "jrx_partycommittee", "jrx_office");
        String htfl = (String) this.getView().getFormShowParameter().getCustomParam("htfl");
        // An empty or absent htfl leaves jrx_csno unset, so tabEntry on bind clears every
        // sort-dependent group.
        if (StringUtils.isNotEmpty(htfl)){
            this.getView().setVisible(true,"jrx_labelap");
            QFilter qf=new QFilter("number", "=", htfl);
            DynamicObject obj=BusinessDataServiceHelper.loadSingle("jrx_contractsort", "id", qf.toArray());
            getModel().setValue("jrx_csno", obj.getPkValue());
            Label label = this.getView().getControl("jrx_labelap");
            if ("01".equals(htfl)) {
                label.setText("\u6536\u5165\u5408\u540c\u5355\u636e ");
                getModel().setValue("jrx_ctimelimit","Y");
                getModel().setValue("jrx_settlementtype","A");
            }else if ("02".equals(htfl)){
                label.setText("\u652f\u51fa\u5408\u540c\u5355\u636e ");
                getModel().setValue("jrx_settlementtype","B");
            }else if ("03".equals(htfl)){
                label.setText("\u4e8b\u52a1\u5408\u540c\u5355\u636e ");
                getModel().setValue("jrx_opsort",null);
                getModel().setValue("jrx_settlementtype","C");
            }else if ("04".equals(htfl)) {
                label.setText("\u6218\u7565\u5408\u540c\u5355\u636e ");
                getModel().setValue("jrx_opsort","C");
                getModel().setValue("jrx_ctimelimit","Y");
            }else if ("05".equals(htfl)){
                label.setText("\u878d\u8d44\u5408\u540c\u5355\u636e ");
                getModel().setValue("jrx_ctimelimit","Y");
                getModel().setValue("jrx_settlementtype","A");
            }else if ("06".equals(htfl)) {
                label.setText("\u6350\u8d60\u5408\u540c\u5355\u636e ");
            }
        }

        // For sort 02, the jrx_usechapter options are replaced with six items valued A to F. The
        // "C" tested in afterBindData and propertyChanged is one of these values.
        if (htfl!=null&&!"".equals(htfl)&&htfl.equals("02")){
            List<ComboItem> comboitems =new ArrayList<>();
            ComboEdit comb = this.getControl("jrx_usechapter");
            ComboItem comboItemA = new ComboItem();
            comboItemA.setCaption(new LocaleString("\u5408\u540c\u4e13\u7528\u7ae0"));
            comboItemA.setValue("A");
            comboitems.add(comboItemA);
            ComboItem comboItemB = new ComboItem();
            comboItemB.setCaption(new LocaleString("\u516c\u53f8\u516c\u7ae0"));
            comboItemB.setValue("B");
            comboitems.add(comboItemB);
            ComboItem comboItemC = new ComboItem();
            comboItemC.setCaption(new LocaleString("\u5de5\u4f1a\u516c\u7ae0"));
            comboItemC.setValue("C");
            comboitems.add(comboItemC);
            ComboItem comboItemD = new ComboItem();
            comboItemD.setCaption(new LocaleString("\u7535\u5b50\u5408\u540c\u4e13\u7528\u7ae0"));
            comboItemD.setValue("D");
            comboitems.add(comboItemD);
            ComboItem comboItemE = new ComboItem();
            comboItemE.setCaption(new LocaleString("\u5206\u516c\u53f8\u5408\u540c\u7ae0"));
            comboItemE.setValue("E");
            comboitems.add(comboItemE);
            ComboItem comboItemF = new ComboItem();
            comboItemF.setCaption(new LocaleString("\u5206\u516c\u53f8\u516c\u7ae0"));
            comboItemF.setValue("F");
            comboitems.add(comboItemF);
            comb.setComboItems(comboitems);
        }

        // Same department rule as the jrx_signatory change, except that an excluded or missing
        // department is skipped instead of clearing the field.
        DynamicObject user = (DynamicObject) getModel().getValue("jrx_signatory");
        if (user!=null) {
            DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(user.get("id"), "bos_user");
            DynamicObjectCollection obj_dept = loadSingle.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : obj_dept) {
                DynamicObject Obj_dept = dynamicObject.getDynamicObject("dpt");
                if (Obj_dept != null&&!"\u9886\u5bfc\u73ed\u5b50".equals(Obj_dept.get("name"))) {
                    getModel().setValue("jrx_department",Obj_dept);
                }
            }
        }
    }


    /**
     * Filters pickers before they open, for the project, party, project-number and payment-rate
     * fields; a cancelled event keeps the picker closed.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        // Collects class A project numbers, then their newest approvals; projects whose approval
        // status is not C are excluded from the list. With none to exclude, no filter is set.
        if ("jrx_pnum".equals(name)) {
            ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
            QFilter filters = new QFilter("jrx_class", "=", "A");
            DynamicObjectCollection query = QueryServiceHelper.query("jrx_projectinfo", "number",filters.toArray());
            List<String> number = new ArrayList<>();
            query.forEach(item->{number.add(item.getString("number"));});
            QFilter filter = new QFilter("jrx_projectno", "in", number);
            filter.and("jrx_newest","in",true);
            DynamicObjectCollection projectapproval = QueryServiceHelper.query("jrx_projectapproval", "billstatus,jrx_projectno", filter.toArray());
            List<String> pro = new ArrayList<>();
            for (DynamicObject project:projectapproval){
                if (!project.get("billstatus").equals("C")) {
                    pro.add(project.getString("jrx_projectno"));
                }
            }
            // Hide projects whose latest approval is not yet audited
            if (pro.size()>0) {
                formShowParameter.getListFilterParameter().setFilter(new QFilter("number","not in",pro));
            }
        }
        // The party picker shows customers or suppliers depending on the configured form id. Its
        // close callback ids route the selection to the bd_customers or bd_suppliers branch of
        // closedCallBack, and suppliers with classification E are hidden.
        if (name.equals("jrx_itemclassfield")) {
            ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
            if (formShowParameter != null) {
                String billFormId = formShowParameter.getBillFormId();
                if (billFormId.equals("bd_customer")) {
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "bd_customers"));

                }
                if (billFormId.equals("bd_supplier")) {
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "bd_suppliers"));
                    formShowParameter.getListFilterParameter().setFilter(new QFilter("jrx_supclassification","!=","E"));
                }
            }
        }

        if ("jrx_projectnumber".equals(name)){
            DynamicObjectCollection jrx_conentproject = this.getModel().getEntryEntity("jrx_conentproject");
            List<Object> list=new ArrayList<>();
            for (DynamicObject conentproject : jrx_conentproject) {
                if (conentproject.getDynamicObject("jrx_projectnumber")!=null) {
                    list.add(conentproject.get("jrx_projectnumber.id"));
                }
            }
            // Once the project entry has more than one row, the picker is limited to the class of
            // the first row's project and leaves out ids already chosen; with one row or fewer it
            // is unfiltered.
            if (jrx_conentproject.size()>1){
                DynamicObject projectnumber = jrx_conentproject.get(0).getDynamicObject("jrx_projectnumber");
                if (projectnumber!=null){
                    QFilter qFilter = new QFilter("jrx_class", "=",projectnumber.get("jrx_class"));
                    qFilter.and("id","not in",list);
                    ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
                    formShowParameter.getListFilterParameter().setFilter(qFilter);
                }
            }
        }

        if ("jrx_paymenttaxrate".equals(name)){
            // Only the tax rates chosen in the contract amount may be picked
            DynamicObjectCollection jrx_moneytaxrate = (DynamicObjectCollection) this.getModel().getValue("jrx_moneytaxrate");
            // The tax rates allowed on payment rows come from the multi-select jrx_moneytaxrate,
            // whose ids sit under fbasedataid. An empty selection cancels the picker with a tip.
            if (jrx_moneytaxrate.size()>0){
                List<Long> lists=new ArrayList<>();
                for (DynamicObject moneytaxrate : jrx_moneytaxrate) {
                    lists.add(moneytaxrate.getLong("fbasedataid.id"));
                }
                ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
                formShowParameter.getListFilterParameter().setFilter(new QFilter("id","in",lists));
            }else {
                this.getView().showTipNotification("\u8bf7\u5148\u9009\u62e9\u5408\u540c\u91d1\u989d\u7a0e\u7387\u4fe1\u606f\uff01",2000);
                e.setCancel(true);
            }
        }
    }

    /**
     * After the contract rates change, payment rows using a rate that was dropped are cleared with
     * a tip. When exactly one rate is selected, it is written onto every payment row, overwriting
     * any other.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent e) {
        ListSelectedRowCollection listSelectedRowCollection = e.getListSelectedRowCollection();
        FieldEdit source = (FieldEdit) e.getSource();
        String fieldKey = source.getFieldKey();
        if ("jrx_moneytaxrate".equals(fieldKey)){
            List<Object> lists=new ArrayList<>();
            for (ListSelectedRow listSelectedRow : listSelectedRowCollection) {
                lists.add(listSelectedRow.getPrimaryKeyValue());
            }
            // Clear payment tax rates that are no longer selected; with a single rate, fill it in on every row
            DynamicObjectCollection jrx_payment = this.getModel().getEntryEntity("jrx_payment");
            for (int i = 0; i < jrx_payment.size(); i++) {
                DynamicObject payment = jrx_payment.get(i);
                DynamicObject jrx_paymenttaxrate = payment.getDynamicObject("jrx_paymenttaxrate");
                if (jrx_paymenttaxrate!=null){
                    Object taxrateid = payment.get("jrx_paymenttaxrate.id");
                    if (!lists.contains(taxrateid)){
                        this.getView().showTipNotification("\u652f\u4ed8\u4fe1\u606f"+payment.getString("jrx_paymenttaxrate.name")+"\u5df2\u53d6\u6d88",2000);
                        this.getModel().setValue("jrx_paymenttaxrate",null,i);
                    }
                }
                if (lists.size()==1) {
                    this.getModel().setValue("jrx_paymenttaxrate", lists.get(0), i);
                }
            }
            this.getView().updateView("jrx_payment");
        }
    }

    /**
     * Cancels the import of a row whose contract number already exists in jrx_capproval, with a
     * message naming that number.
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        super.beforeImportData(e);
        Map<String, Object> data = e.getSourceData();
        String Number = (String) data.get("jrx_cno");
        QFilter qFilter = new QFilter("jrx_cno", "=", Number);
        DynamicObject[] load = BusinessDataServiceHelper.load("jrx_capproval", "jrx_cno", qFilter.toArray());
        if (load.length>0){
            e.addCancelMessage(0,0,"\u5408\u540c\u5ba1\u6279\u91cc\u9762\u5b58\u5728\u76f8\u540c\u5408\u540c\u7f16\u53f7"+Number+"\u7684\u5355\u636e");
            e.setCancel(true);
        }
    }



    /**
     * Adds jrx_yhs over all contract tax rows and stores the total as jrx_stampduty. Example: rows
     * of 3 and 5 give 8.
     */
    private void entrySumm() {
        BigDecimal heJi=new BigDecimal(0);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("jrx_contracttax");
        if (entryEntity!=null){
            for (DynamicObject each:entryEntity){
                heJi=heJi.add(each.getBigDecimal("jrx_yhs"));
            }

        }
        getModel().setValue("jrx_stampduty",heJi);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        // A saved bill has a non-zero id, and for it the close skips the unsaved-change check; a
        // new bill still asks.
        Long id = (Long) this.getModel().getValue("id");
        if (id!=0) {
            e.setCheckDataChange(false);
        }

    }

    @Override
    public void cellClick(CellClickEvent e) {

    }

    @Override
    public void cellDoubleClick(CellClickEvent e) {

    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
    }

    /**
     * With exactly one contract rate selected, new payment rows get it filled in at once, matching
     * what afterF7Select does for existing rows.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        RowDataEntity[] rowIndex = e.getRowDataEntities();
        String name = e.getEntryProp().getName();
        if ("jrx_payment".equals(name)){
            DynamicObjectCollection jrx_moneytaxrate = (DynamicObjectCollection) this.getModel().getValue("jrx_moneytaxrate");
            if (jrx_moneytaxrate.size()==1){
                for (RowDataEntity row : rowIndex) {
                    int index = row.getRowIndex();
                    this.getModel().setValue("jrx_paymenttaxrate",jrx_moneytaxrate.get(0).get("fbasedataid"),index);
                }
            }
        }
    }

    /**
     * Runs before the rows go, so each row's rate can still be read. paymenttaxrate then either
     * recomputes the totals or drops the rate's contract tax row.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        String keyFieldId = e.getEntryProp().getName();
        int[] rowIndexs = e.getRowIndexs();
        if ("jrx_payment".equals(keyFieldId)){
            // deletingRows must be set before the loop, so that rows later in the same delete are
            // treated as gone.
            deletingRows = rowIndexs;
            for (int rowIndex : rowIndexs) {
                DynamicObject jrx_paymenttaxrate = (DynamicObject) this.getModel().getValue("jrx_paymenttaxrate",rowIndex);
                // The row index is passed, and deletingRows holds every row being deleted, so
                // sumMoney and sumNoTax skip them while they still exist in the collection.
                paymenttaxrate(jrx_paymenttaxrate,null,rowIndex);
            }
            // Reset so that later calls, such as from propertyChanged, count every row again.
            deletingRows = new int[0];
        }
    }

    @Override
    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
        super.afterDeleteEntry(e);
        String name = e.getEntryProp().getName();
        // After payment rows are gone, the header net and tax totals are rebuilt from what
        // remains.
        if ("jrx_payment".equals(name)){
            Totalnotax();
        }
    }

    // Required fields of the payment / collection entry by contract sort
    private void setpayment() {
        DynamicObject jrx_csno = (DynamicObject) this.getModel().getValue("jrx_csno");
        // Sorts 01, 02, 05 and 06 require the contract amount; sort 02 requires the payment
        // columns and the others the returned columns. Sorts 03 and 04, or no sort, relax all of
        // them.
        if (jrx_csno!=null&&!"03".equals(jrx_csno.get("number")) && !"04".equals(jrx_csno.get("number"))) {
            FieldEdit jrx_cstax = this.getView().getControl("jrx_cstax");
            jrx_cstax.setMustInput(true);
            if (!"02".equals(jrx_csno.get("number"))) {
                FieldEdit jrx_returnedstage = this.getView().getControl("jrx_returnedstage");
                jrx_returnedstage.setMustInput(true);
                FieldEdit jrx_returnedratiotext = this.getView().getControl("jrx_returnedratiotext");
                jrx_returnedratiotext.setMustInput(true);
                FieldEdit jrx_returnedratio = this.getView().getControl("jrx_returnedratio");
                jrx_returnedratio.setMustInput(true);
                FieldEdit jrx_paymenttaxrate = this.getView().getControl("jrx_paymenttaxrate");
                jrx_paymenttaxrate.setMustInput(true);
                FieldEdit jrx_timeofreturned = this.getView().getControl("jrx_timeofreturned");
                jrx_timeofreturned.setMustInput(true);
                FieldEdit jrx_paymentdays = this.getView().getControl("jrx_paymentdays");
                jrx_paymentdays.setMustInput(true);
                FieldEdit jrx_returnedmoneytax = this.getView().getControl("jrx_returnedmoneytax");
                jrx_returnedmoneytax.setMustInput(true);
            }else {
                FieldEdit jrx_paymentstage = this.getView().getControl("jrx_paymentstage");
                jrx_paymentstage.setMustInput(true);
                FieldEdit jrx_paymentratiotext = this.getView().getControl("jrx_paymentratiotext");
                jrx_paymentratiotext.setMustInput(true);
                FieldEdit jrx_paymentratio = this.getView().getControl("jrx_paymentratio");
                jrx_paymentratio.setMustInput(true);
                FieldEdit jrx_paymenttaxrate = this.getView().getControl("jrx_paymenttaxrate");
                jrx_paymenttaxrate.setMustInput(true);
                FieldEdit jrx_timeofpayment = this.getView().getControl("jrx_timeofpayment");
                jrx_timeofpayment.setMustInput(true);
                FieldEdit jrx_paymentmoneytax = this.getView().getControl("jrx_paymentmoneytax");
                jrx_paymentmoneytax.setMustInput(true);
            }
        }else {
            // Only these control flags are cleared; the field groups themselves are not emptied.
            FieldEdit jrx_cstax = this.getView().getControl("jrx_cstax");
            jrx_cstax.setMustInput(false);
            FieldEdit jrx_returnedstage = this.getView().getControl("jrx_returnedstage");
            jrx_returnedstage.setMustInput(false);
            FieldEdit jrx_returnedratiotext = this.getView().getControl("jrx_returnedratiotext");
            jrx_returnedratiotext.setMustInput(false);
            FieldEdit jrx_returnedratio = this.getView().getControl("jrx_returnedratio");
            jrx_returnedratio.setMustInput(false);
            FieldEdit jrx_paymenttaxrate = this.getView().getControl("jrx_paymenttaxrate");
            jrx_paymenttaxrate.setMustInput(false);
            FieldEdit jrx_timeofreturned = this.getView().getControl("jrx_timeofreturned");
            jrx_timeofreturned.setMustInput(false);
            FieldEdit jrx_paymentdays = this.getView().getControl("jrx_paymentdays");
            jrx_paymentdays.setMustInput(false);
            FieldEdit jrx_clearingform = this.getView().getControl("jrx_clearingform");
            jrx_clearingform.setMustInput(false);
            FieldEdit jrx_returnedmoneytax = this.getView().getControl("jrx_returnedmoneytax");
            jrx_returnedmoneytax.setMustInput(false);
            FieldEdit jrx_paymentstage = this.getView().getControl("jrx_paymentstage");
            jrx_paymentstage.setMustInput(false);
            FieldEdit jrx_paymentratiotext = this.getView().getControl("jrx_paymentratiotext");
            jrx_paymentratiotext.setMustInput(false);
            FieldEdit jrx_paymentratio = this.getView().getControl("jrx_paymentratio");
            jrx_paymentratio.setMustInput(false);
            FieldEdit jrx_timeofpayment = this.getView().getControl("jrx_timeofpayment");
            jrx_timeofpayment.setMustInput(false);
            FieldEdit jrx_paymentmoneytax = this.getView().getControl("jrx_paymentmoneytax");
            jrx_paymentmoneytax.setMustInput(false);
        }
    }

    /**
     * Writes null to each listed field on one row of the counterparty entry.
     */
    private void clearInformation(String[] information,int index) {
        for (int i = 0; i <information.length ; i++) {
            this.getModel().setValue(information[i],null,index);
        }
    }

    /**
     * For sort 02, rebuilds the project entry from the bills named in jrx_purchasenum. Each number
     * is first looked up as a purchase request (one row per project line), then as an asset
     * request (one row). Numbers found in neither add nothing.
     */
    private void purchasenum(){
        DynamicObject jrx_csno = (DynamicObject) this.getModel().getValue("jrx_csno");
        if (jrx_csno!=null&&"02".equals(jrx_csno.get("number"))) {
            String jrx_purchasenum = (String) this.getModel().getValue("jrx_purchasenum");
            // The entry is emptied even when the number is cleared, so projects never outlive the
            // bills they came from.
            this.getModel().deleteEntryData("jrx_conentproject");
            if (StringUtils.isNotEmpty(jrx_purchasenum)) {
                String[] split = jrx_purchasenum.split(",");
                for (String sp : split) {
                    QFilter filter = new QFilter("billno", "=", sp);
                    DynamicObject jrx_purreqbill = BusinessDataServiceHelper.loadSingle("jrx_purreqbill", "jrx_projectentry,jrx_projectinfo", filter.toArray());
                    if (jrx_purreqbill != null) {
                        DynamicObjectCollection jrx_projectentry = jrx_purreqbill.getDynamicObjectCollection("jrx_projectentry");
                        for (DynamicObject projectentry : jrx_projectentry) {
                            int row = this.getModel().createNewEntryRow("jrx_conentproject");
                            this.getModel().setValue("jrx_projectnumber", projectentry.get("jrx_projectinfo"), row);
                        }
                    } else {
                        DynamicObject jrx_assetpurreqbill = BusinessDataServiceHelper.loadSingle("jrx_assetpurreqbill", "jrx_project", filter.toArray());
                        if (jrx_assetpurreqbill != null) {
                            int row = this.getModel().createNewEntryRow("jrx_conentproject");
                            this.getModel().setValue("jrx_projectnumber", jrx_assetpurreqbill.get("jrx_project"), row);
                        }
                    }
                }
            }
        }
    }

    /**
     * The source bill's search type picks which supplier-selection text to use: A price, B spare,
     * C bid. Other types add no counterparty row.
     */
    private void purfindsourcebill(Object pkId){
       DynamicObject jrx_purfindsourcebill = BusinessDataServiceHelper.loadSingle(pkId, "jrx_purfindsourcebill");
       Object jrx_findtype = jrx_purfindsourcebill.get("jrx_findtype");
       if ("A".equals(jrx_findtype)){
           String jrx_pricesupselect = jrx_purfindsourcebill.getString("jrx_pricesupselect");
           getsupplier(jrx_pricesupselect);
       }else if ("B".equals(jrx_findtype)){
           String jrx_sparesupselect = jrx_purfindsourcebill.getString("jrx_sparesupselect");
           getsupplier(jrx_sparesupselect);
       }else if ("C".equals(jrx_findtype)) {
           String jrx_bidsupselect = jrx_purfindsourcebill.getString("jrx_bidsupselect");
           getsupplier(jrx_bidsupselect);
       }
    }

    /**
     * Replaces the auto-added counterparty rows with one for the supplier named first in the comma
     * list; only that name is looked up. Example: "S1,S2" looks up S1 only. No match leaves the
     * entry without auto-added rows.
     */
    private void getsupplier(String names)  {
        deleteoppositentry();
        String[] split = names.split(",");
        if (split.length>0){
            QFilter filter = new QFilter("name","=",split[0]);
            DynamicObject bd_supplier = QueryServiceHelper.queryOne("bd_supplier", "id,artificialperson", filter.toArray());
            if (bd_supplier!=null){
                int row = this.getModel().createNewEntryRow("jrx_oppositentry");
                // The type is written before the party so that propertyChanged routes the row to
                // supplier() when jrx_itemclassfield is set.
                this.getModel().setValue("jrx_jczltype","bd_supplier",row);
                this.getModel().setValue("jrx_itemclassfield",bd_supplier.get("id"),row);
                this.getModel().setValue("jrx_bringout",true,row);
                if (StringUtils.isNotEmpty(bd_supplier.getString("artificialperson"))) {
                    getView().setEnable(false,row,new String[]{"jrx_dflegalperson"});
                }
            }
        }
    }

    // Remove the counterparty rows that were brought out automatically
    private void deleteoppositentry() {
        // Indexes are collected first and deleted in one call, so removal does not shift the
        // positions still to be checked. Rows added by hand are kept.
        DynamicObjectCollection jrx_oppositentry = this.getModel().getEntryEntity("jrx_oppositentry");
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < jrx_oppositentry.size(); i++) {
            DynamicObject entdata = jrx_oppositentry.get(i);
            Boolean jrx_bringout = entdata.getBoolean("jrx_bringout");
            if (jrx_bringout) {
                list.add(i);
            }
        }
        getModel().deleteEntryRows("jrx_oppositentry", list.stream()
                .filter(integer -> integer != null)
                .mapToInt(i -> i).toArray());
    }

    /**
     * Builds the label from the first counterparty's name, then the project (the header project,
     * or the first project row for sort 02), then the contract name, joined by hyphens. Status A
     * returns at once, leaving the label set by afterCreateNewData.
     */
    private void title() {
        Object billstatus = getModel().getValue("billstatus");
        if ("A".equals(billstatus)){
            return;
        }
        DynamicObject jrx_csno = (DynamicObject) this.getModel().getValue("jrx_csno");
        String title = "";
        // Example: party X, project Y and contract name Z give "X-Y-Z"; with no project, "X-Z". A
        // status other than B or C, or no sort, writes an empty label.
        if (jrx_csno!=null&&!"02".equals(jrx_csno.get("number")) && ("B".equals(billstatus) || "C".equals(billstatus))){
            DynamicObjectCollection jrx_oppositentry = this.getModel().getEntryEntity("jrx_oppositentry");
            if (jrx_oppositentry.size()>0) {
                DynamicObject jrx_itemclassfield = jrx_oppositentry.get(0).getDynamicObject("jrx_itemclassfield");
                if (jrx_itemclassfield != null) {
                    title = String.valueOf(jrx_itemclassfield.getString("name"))+"-";
                }
            }
            DynamicObject jrx_pnum = (DynamicObject) this.getModel().getValue("jrx_pnum");
            if (jrx_pnum!=null){
                title = String.valueOf(title)+jrx_pnum.getString("name")+"-";
            }
            Object jrx_cname = this.getModel().getValue("jrx_cname");
            if (!ObjectUtils.isEmpty(jrx_cname)){
                title = String.valueOf(title)+jrx_cname.toString();
            }
        }else if (jrx_csno!=null&&"02".equals(jrx_csno.get("number")) && ("B".equals(billstatus) || "C".equals(billstatus))){
            DynamicObjectCollection jrx_oppositentry = this.getModel().getEntryEntity("jrx_oppositentry");
            if (jrx_oppositentry.size()>0) {
                DynamicObject jrx_itemclassfield = jrx_oppositentry.get(0).getDynamicObject("jrx_itemclassfield");
                if (jrx_itemclassfield != null) {
                    title = String.valueOf(jrx_itemclassfield.getString("name"))+"-";
                }
            }
            DynamicObjectCollection jrx_conentproject = this.getModel().getEntryEntity("jrx_conentproject");
            if (jrx_conentproject.size()>0){
                DynamicObject jrx_projectnumber = jrx_conentproject.get(0).getDynamicObject("jrx_projectnumber");
                if (jrx_projectnumber != null) {
                    title = String.valueOf(title)+jrx_projectnumber.getString("name")+"-";
                }
            }
            Object jrx_cname = this.getModel().getValue("jrx_cname");
            if (!ObjectUtils.isEmpty(jrx_cname)){
                title = String.valueOf(title)+jrx_cname.toString();
            }
        }
        Label label = this.getView().getControl("jrx_labelap");
        label.setText(title);
    }

    /**
     * Value A makes the five related fields required on their controls; any other value, null
     * included, makes them optional.
     */
    private void shifouzhibaojin() {
        Object jrxShifouzhibaojin = this.getModel().getValue("jrx_shifouzhibaojin");
        FieldEdit jrxZhibaojinbili = this.getView().getControl("jrx_zhibaojinbili");
        FieldEdit jrxZhibaojintiaokuan = this.getView().getControl("jrx_zhibaojintiaokuan");
        FieldEdit jrxWarranty = this.getView().getControl("jrx_warranty");
        FieldEdit jrxWsdate = this.getView().getControl("jrx_wsdate");
        FieldEdit jrxWedate = this.getView().getControl("jrx_wedate");
        if ("A".equals(jrxShifouzhibaojin)) {
            jrxZhibaojinbili.setMustInput(true);
            jrxZhibaojintiaokuan.setMustInput(true);
            jrxWarranty.setMustInput(true);
            jrxWsdate.setMustInput(true);
            jrxWedate.setMustInput(true);
        }else {
            jrxZhibaojinbili.setMustInput(false);
            jrxZhibaojintiaokuan.setMustInput(false);
            jrxWarranty.setMustInput(false);
            jrxWsdate.setMustInput(false);
            jrxWedate.setMustInput(false);
        }
    }
}
