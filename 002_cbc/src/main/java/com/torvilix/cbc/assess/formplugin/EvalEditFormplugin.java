/*
 * Keeps the sub-entry grid "jrx_subentryentity" hidden until a row of the "entryentity" grid is
 * selected. It hides the grid again whenever a row click leaves no selection.
 */
package com.torvilix.cbc.assess.formplugin;

import java.util.EventObject;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class EvalEditFormplugin extends AbstractFormPlugin implements RowClickEventListener {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs on every data bind, so the sub-entry starts hidden even if it was visible before a
        // refresh.
        this.getView().setVisible(false, new String[]{"jrx_subentryentity"});

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid bookMarkEntry = getControl("entryentity");
        bookMarkEntry.addRowClickListener(this);

    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);

    }

    @Override
    public void entryRowClick(RowClickEvent e) {
        RowClickEventListener.super.entryRowClick(e);
        EntryGrid source = (EntryGrid)e.getSource();
        String entryKey = source.getEntryKey();
        // Only the "entryentity" grid registers this listener, so the check just guards against
        // other grids.
        if(entryKey.equals("entryentity")){
            int[] selectRows = source.getSelectRows();
            // An empty selection array means the click cleared the selection, so the sub-entry is
            // hidden again.
            if(selectRows.length>0){
                this.getView().setVisible(true, new String[]{"jrx_subentryentity"});
            }else {
                this.getView().setVisible(false, new String[]{"jrx_subentryentity"});

            }
        }
    }
}
