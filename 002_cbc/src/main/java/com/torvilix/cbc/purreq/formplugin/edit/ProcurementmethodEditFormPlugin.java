/*
 * Refreshes two summary grids on a bill form when its "select" operation finishes.
 * afterDoOperation reads the year field and builds two aggregate SQL statements with purchase()
 * and contract(). It runs each one against the database route of the jrx_contractinfo entity, then
 * rebuilds the jrx_purchase_ent and jrx_contract_ent entries from the result rows. Both queries
 * join the same four tables and differ only in the organization they group by and in their column
 * aliases. When a year is set, both are limited to the same signing-date range.
 */
package com.torvilix.cbc.purreq.formplugin.edit;

import com.torvilix.cbd.common.util.CBDUtils;

import java.util.Date;
import java.util.EventObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;

public class ProcurementmethodEditFormPlugin extends AbstractBillPlugIn {

    /**
     * Static, so every instance of the plugin shares one route. afterDoOperation assigns it on
     * each select before either query reads it.
     */
    private static DBRoute dbRoute = null;

    public ProcurementmethodEditFormPlugin() {
        super();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        // Only the "select" operation triggers the refresh. Any other operation key leaves both
        // entries as they are.
        if ("select".equals(key)) {
            // The cast expects jrx_year to hold a Date or null. A null value leaves y null, so
            // both queries skip the date filter and aggregate across all signing dates.
            Date year = (Date) getModel().getValue("jrx_year");
            String y = null;
            if (year!=null){
                // The formatted text is placed directly in front of '-01-01' and '-12-31' in the
                // SQL. If y were 2023, the range would be '2023-01-01' to '2023-12-31'.
                y = CBDUtils.sDate.format(year);
            }

            // The route key is taken from the jrx_contractinfo entity metadata, so both queries
            // run on the database that holds that entity.
            MainEntityType targetEntityType = MetadataServiceHelper.getDataEntityType("jrx_contractinfo");
            this.dbRoute = new DBRoute(targetEntityType.getDBRouteKey());
            String purchase = purchase(y);
            // The result set is iterated once below, and its rows map one-to-one onto new entry
            // rows.
            DataSet purchasedata = DB.queryDataSet(this.getClass().getName(), dbRoute, purchase);
            IDataModel model = this.getModel();
            // Clearing first makes each select replace the grid instead of appending to the rows
            // from a previous select.
            model.deleteEntryData("jrx_purchase_ent");
            for (Row row : purchasedata) {
                // createNewEntryRow returns the index of the row it appended, and every setValue
                // below writes into that index.
                int entryRow = model.createNewEntryRow("jrx_purchase_ent");
                // Each numbered count/money pair is copied from the SQL alias with the same
                // suffix. The money values come from SUM, so a method with no matching contract
                // gives 0 in its count but null in its money column.
                model.setValue("jrx_applyorg",row.get("forgid"),entryRow);
                model.setValue("jrx_purchase_count1",row.get("jrx_purchase_count1"),entryRow);
                model.setValue("jrx_purchase_money1",row.get("jrx_purchase_money1"),entryRow);
                model.setValue("jrx_purchase_count2",row.get("jrx_purchase_count2"),entryRow);
                model.setValue("jrx_purchase_money2",row.get("jrx_purchase_money2"),entryRow);
                model.setValue("jrx_purchase_count3",row.get("jrx_purchase_count3"),entryRow);
                model.setValue("jrx_purchase_money3",row.get("jrx_purchase_money3"),entryRow);
                model.setValue("jrx_purchase_count4",row.get("jrx_purchase_count4"),entryRow);
                model.setValue("jrx_purchase_money4",row.get("jrx_purchase_money4"),entryRow);
                model.setValue("jrx_purchase_count5",row.get("jrx_purchase_count5"),entryRow);
                model.setValue("jrx_purchase_money5",row.get("jrx_purchase_money5"),entryRow);
                model.setValue("jrx_purchase_count6",row.get("jrx_purchase_count6"),entryRow);
                model.setValue("jrx_purchase_money6",row.get("jrx_purchase_money6"),entryRow);
                model.setValue("jrx_purchase_count7",row.get("jrx_purchase_count7"),entryRow);
                model.setValue("jrx_purchase_money7",row.get("jrx_purchase_money7"),entryRow);
                model.setValue("jrx_purchase_count8",row.get("jrx_purchase_count8"),entryRow);
                model.setValue("jrx_purchase_money8",row.get("jrx_purchase_money8"),entryRow);
                model.setValue("jrx_purchase_count9",row.get("jrx_purchase_count9"),entryRow);
                model.setValue("jrx_purchase_money9",row.get("jrx_purchase_money9"),entryRow);
                model.setValue("jrx_purchase_count10",row.get("jrx_purchase_count10"),entryRow);
                model.setValue("jrx_purchase_money10",row.get("jrx_purchase_money10"),entryRow);
            }

            // The second grid is filled the same way from contract(), using the same year string
            // and the same route.
            String contract = contract(y);
            DataSet contractdata = DB.queryDataSet(this.getClass().getName(), dbRoute, contract);
            // This entry is cleared separately, so the purchase grid above is already rebuilt
            // before this query runs.
            model.deleteEntryData("jrx_contract_ent");
            for (Row row : contractdata) {
                int entryRow = model.createNewEntryRow("jrx_contract_ent");
                // fcreateorgid is the grouping column of contract(), so this grid gets one row per
                // creating organization of the matched contracts.
                model.setValue("jrx_carryoutorg",row.get("fcreateorgid"),entryRow);
                model.setValue("jrx_contract_count1",row.get("jrx_contract_count1"),entryRow);
                model.setValue("jrx_contract_money1",row.get("jrx_contract_money1"),entryRow);
                model.setValue("jrx_contract_count2",row.get("jrx_contract_count2"),entryRow);
                model.setValue("jrx_contract_money2",row.get("jrx_contract_money2"),entryRow);
                model.setValue("jrx_contract_count3",row.get("jrx_contract_count3"),entryRow);
                model.setValue("jrx_contract_money3",row.get("jrx_contract_money3"),entryRow);
                model.setValue("jrx_contract_count4",row.get("jrx_contract_count4"),entryRow);
                model.setValue("jrx_contract_money4",row.get("jrx_contract_money4"),entryRow);
                model.setValue("jrx_contract_count5",row.get("jrx_contract_count5"),entryRow);
                model.setValue("jrx_contract_money5",row.get("jrx_contract_money5"),entryRow);
                model.setValue("jrx_contract_count6",row.get("jrx_contract_count6"),entryRow);
                model.setValue("jrx_contract_money6",row.get("jrx_contract_money6"),entryRow);
                model.setValue("jrx_contract_count7",row.get("jrx_contract_count7"),entryRow);
                model.setValue("jrx_contract_money7",row.get("jrx_contract_money7"),entryRow);
                model.setValue("jrx_contract_count8",row.get("jrx_contract_count8"),entryRow);
                model.setValue("jrx_contract_money8",row.get("jrx_contract_money8"),entryRow);
                model.setValue("jrx_contract_count9",row.get("jrx_contract_count9"),entryRow);
                model.setValue("jrx_contract_money9",row.get("jrx_contract_money9"),entryRow);
                model.setValue("jrx_contract_count10",row.get("jrx_contract_count10"),entryRow);
                // the query exposes this column under the purchase alias
                model.setValue("jrx_contract_money10",row.get("jrx_purchase_money10"),entryRow);
            }
        }
    }

    // Contract counts and tax-inclusive amounts per applying organization, split by purchase method
    private String purchase(String y){
        // Each purchase method number gets its own COUNT of contract ids and SUM of fk_jrx_cstax.
        // Slot numbers do not follow letter order: 'C' fills slot 2 and 'B' fills slot 7. For
        // example, a source bill with method 'C' whose contract has fk_jrx_cstax 500 adds 1 to
        // jrx_purchase_count2 and 500 to jrx_purchase_money2 for that organization.
        StringBuilder sql = new StringBuilder(" /*dialect*/ Select ");
        // The joins are LEFT JOINs, but the WHERE clause tests b2.fnumber. Rows with no matched
        // contract or contract sort have null there and are dropped, so only source bills linked
        // to a contract of sort '02' are counted.
        sql.append("a1.forgid , ")
                .append("COUNT( CASE a2.fnumber WHEN 'A' THEN b1.fid END ) as jrx_purchase_count1, ")
                .append("SUM(CASE a2.fnumber WHEN 'A' THEN b1.fk_jrx_cstax END) as jrx_purchase_money1, ")
                .append("COUNT( CASE a2.fnumber WHEN 'C' THEN b1.fid END ) as jrx_purchase_count2, ")
                .append("SUM(CASE a2.fnumber WHEN 'C' THEN b1.fk_jrx_cstax END) as jrx_purchase_money2, ")
                .append("COUNT( CASE a2.fnumber WHEN 'D' THEN b1.fid END ) as jrx_purchase_count3, ")
                .append("SUM(CASE a2.fnumber WHEN 'D' THEN b1.fk_jrx_cstax END) as jrx_purchase_money3, ")
                .append("COUNT( CASE a2.fnumber WHEN 'E' THEN b1.fid END ) as jrx_purchase_count4, ")
                .append("SUM(CASE a2.fnumber WHEN 'E' THEN b1.fk_jrx_cstax END) as jrx_purchase_money4, ")
                .append("COUNT( CASE a2.fnumber WHEN 'F' THEN b1.fid END ) as jrx_purchase_count5, ")
                .append("SUM(CASE a2.fnumber WHEN 'F' THEN b1.fk_jrx_cstax END) as jrx_purchase_money5, ")
                .append("COUNT( CASE a2.fnumber WHEN 'G' THEN b1.fid END ) as jrx_purchase_count6, ")
                .append("SUM(CASE a2.fnumber WHEN 'G' THEN b1.fk_jrx_cstax END) as jrx_purchase_money6, ")
                .append("COUNT( CASE a2.fnumber WHEN 'B' THEN b1.fid END ) as jrx_purchase_count7, ")
                .append("SUM(CASE a2.fnumber WHEN 'B' THEN b1.fk_jrx_cstax END) as jrx_purchase_money7, ")
                .append("COUNT( CASE a2.fnumber WHEN 'H' THEN b1.fid END ) as jrx_purchase_count8, ")
                .append("SUM(CASE a2.fnumber WHEN 'H' THEN b1.fk_jrx_cstax END) as jrx_purchase_money8, ")
                .append("COUNT( CASE a2.fnumber WHEN 'I' THEN b1.fid END ) as jrx_purchase_count9, ")
                .append("SUM(CASE a2.fnumber WHEN 'I' THEN b1.fk_jrx_cstax END) as jrx_purchase_money9, ")
                .append("COUNT( CASE a2.fnumber WHEN NULL THEN b1.fid END ) as jrx_purchase_count10, ")
                .append("SUM(CASE a2.fnumber WHEN NULL THEN b1.fk_jrx_cstax END) as jrx_purchase_money10 ")
                .append("FROM ")
                .append("tk_jrx_purfindsourcebill AS a1 ")
                .append("LEFT JOIN tk_jrx_purway AS a2 ON a1.fk_jrx_purway = a2.fid ")
                .append("LEFT JOIN tk_jrx_contractinfo AS b1 ON a1.fbillno = b1.fk_jrx_textfield ")
                .append("LEFT JOIN tk_jrx_contractsort AS b2 ON b1.fk_jrx_csort = b2.fid  ")
                .append("WHERE ")
                .append("b2.fnumber = '02' ");
        // StringUtils.isEmpty covers both null and the empty string, and either one leaves the
        // date condition out. The appended conditions sit after the existing WHERE clause and
        // extend it with AND.
        if(!StringUtils.isEmpty(y)){
            // Both bounds are inclusive comparisons against string literals, so the whole
            // statement is plain text with no bound parameters.
            sql.append("and fk_jrx_signdate >= '" + y +"-01-01' ")
            .append("and fk_jrx_signdate <= '" + y +"-12-31' ");
        }
        // Grouping by the source bill's organization gives one result row, and one grid entry, per
        // applying organization.
        sql.append("GROUP BY ")
        .append("a1.forgid ");
        return sql.toString();
    }

    // Contract counts and tax-inclusive amounts per creating organization, split by purchase method
    private String contract(String y){
        // This builds the same statement as purchase(), with the same joins, filter and year
        // range. Only the leading grouping column and the alias prefix differ.
        StringBuilder sql = new StringBuilder(" /*dialect*/ Select ");
        // Slots 1 to 10 use the same letter order as purchase(), so column N of both grids refers
        // to the same purchase method number. The last money column keeps the purchase-style
        // alias, which afterDoOperation reads.
        sql.append("b1.fcreateorgid, ")
                .append("COUNT( CASE a2.fnumber WHEN 'A' THEN b1.fid END ) as jrx_contract_count1, ")
                .append("SUM(CASE a2.fnumber WHEN 'A' THEN b1.fk_jrx_cstax END) as jrx_contract_money1, ")
                .append("COUNT( CASE a2.fnumber WHEN 'C' THEN b1.fid END ) as jrx_contract_count2, ")
                .append("SUM(CASE a2.fnumber WHEN 'C' THEN b1.fk_jrx_cstax END) as jrx_contract_money2, ")
                .append("COUNT( CASE a2.fnumber WHEN 'D' THEN b1.fid END ) as jrx_contract_count3, ")
                .append("SUM(CASE a2.fnumber WHEN 'D' THEN b1.fk_jrx_cstax END) as jrx_contract_money3, ")
                .append("COUNT( CASE a2.fnumber WHEN 'E' THEN b1.fid END ) as jrx_contract_count4, ")
                .append("SUM(CASE a2.fnumber WHEN 'E' THEN b1.fk_jrx_cstax END) as jrx_contract_money4, ")
                .append("COUNT( CASE a2.fnumber WHEN 'F' THEN b1.fid END ) as jrx_contract_count5, ")
                .append("SUM(CASE a2.fnumber WHEN 'F' THEN b1.fk_jrx_cstax END) as jrx_contract_money5, ")
                .append("COUNT( CASE a2.fnumber WHEN 'G' THEN b1.fid END ) as jrx_contract_count6, ")
                .append("SUM(CASE a2.fnumber WHEN 'G' THEN b1.fk_jrx_cstax END) as jrx_contract_money6, ")
                .append("COUNT( CASE a2.fnumber WHEN 'B' THEN b1.fid END ) as jrx_contract_count7, ")
                .append("SUM(CASE a2.fnumber WHEN 'B' THEN b1.fk_jrx_cstax END) as jrx_contract_money7, ")
                .append("COUNT( CASE a2.fnumber WHEN 'H' THEN b1.fid END ) as jrx_contract_count8, ")
                .append("SUM(CASE a2.fnumber WHEN 'H' THEN b1.fk_jrx_cstax END) as jrx_contract_money8, ")
                .append("COUNT( CASE a2.fnumber WHEN 'I' THEN b1.fid END ) as jrx_contract_count9, ")
                .append("SUM(CASE a2.fnumber WHEN 'I' THEN b1.fk_jrx_cstax END) as jrx_contract_money9, ")
                .append("COUNT( CASE a2.fnumber WHEN NULL THEN b1.fid END ) as jrx_contract_count10, ")
                .append("SUM(CASE a2.fnumber WHEN NULL THEN b1.fk_jrx_cstax END) as jrx_purchase_money10 ")
                .append("FROM ")
                .append("tk_jrx_purfindsourcebill AS a1 ")
                .append("LEFT JOIN tk_jrx_purway AS a2 ON a1.fk_jrx_purway = a2.fid ")
                .append("LEFT JOIN tk_jrx_contractinfo AS b1 ON a1.fbillno = b1.fk_jrx_textfield ")
                .append("LEFT JOIN tk_jrx_contractsort AS b2 ON b1.fk_jrx_csort = b2.fid  ")
                .append("WHERE ")
                .append("b2.fnumber = '02' ");
        // The year filter is identical to the one in purchase(), so both grids cover the same
        // signing-date range.
        if(!StringUtils.isEmpty(y)){
            sql.append("and fk_jrx_signdate >= '" + y +"-01-01' ")
                    .append("and fk_jrx_signdate <= '" + y +"-12-31' ");
        }
        // Grouping by the contract's creating organization means one source-bill organization can
        // be spread over several rows here, and the reverse.
        sql.append("GROUP BY ")
                .append("b1.fcreateorgid ");
        return sql.toString();
    }
}
