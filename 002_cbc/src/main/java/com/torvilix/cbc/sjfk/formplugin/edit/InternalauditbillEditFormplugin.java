/*
 * Fills the organisation fields of the internal audit bill and narrows base data choices. A new
 * bill gets the user's main organisation in org, and company() then walks up the direct-superior
 * chain to set jrx_corporation. The same walk reruns after each org F7 selection. The
 * jrx_standtrial picker is limited to organisations under jrx_corporation, so it is filtered only
 * once company() has set one. Choosing a jrx_standtrial adds that organisation's managers to the
 * jrx_representative multi-select.
 */
package com.torvilix.cbc.sjfk.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class InternalauditbillEditFormplugin extends AbstractFormPlugin implements BeforeF7SelectListener {


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String userID = RequestContext.get().getUserId();
        // The user id string is parsed to a Long to look up the main organisation id, which
        // setValue takes as the org's primary key.
        long detpID = UserServiceHelper.getUserMainOrgId(Long.valueOf(userID));
        this.getModel().setValue("org",detpID);
        this.company();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The org listener fires after an F7 choice, recomputing jrx_corporation and refreshing
        // the view. The two other fields route their before-F7 events to beforeF7Select on this
        // class.
        BasedataEdit auditdept = (BasedataEdit) this.getControl("org");
        auditdept.addAfterF7SelectListener(l ->{
           this.company();
           this.getView().updateView();
        });

        BasedataEdit agentuser = (BasedataEdit) this.getControl("jrx_representative");
        agentuser.addBeforeF7SelectListener(this);

        BasedataEdit shdept = (BasedataEdit) this.getControl("jrx_standtrial");
        shdept.addBeforeF7SelectListener(this);

    }

    /**
     * 逐级向上查找组织形态为公司的上级组织，最多查找10级
     */
    private void company() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // With no org, the method returns and leaves jrx_corporation as it was.
        if(org==null){
            return;
        }
        Long key =(Long) org.getPkValue();
        // If org's own orgpattern id is "1", org is used directly; otherwise the loop climbs at
        // most 10 levels.
        if(!org.getDynamicObject("orgpattern").getString("id").equals("1")){
            for (int i =0;i<10;i++){
                List<Long> orgIds = new ArrayList<Long>();
                orgIds.add(key);
                IOrgService orgService = ServiceFactory.getService(IOrgService.class);
                // Superiors are read under view number "01". A missing parent sets jrx_corporation
                // to null, and the next check then returns, so the field ends empty.
                Map<Long, Long> orgParentMap = orgService.getDirectSuperiorOrg("01", orgIds);
                this.getModel().setValue("jrx_corporation",orgParentMap.get(key));
                this.getView().updateView();
                // The value is read back after setValue so the id from the map becomes a loaded
                // object whose orgpattern can be checked.
                DynamicObject com1 = (DynamicObject)this.getModel().getValue("jrx_corporation");
                if(com1==null){
                    return;
                }
                if(com1.getDynamicObject("orgpattern").getString("id").equals("1")){
                    this.getModel().setValue("jrx_corporation",com1);
                    return;
                }else {
                    // If 10 levels pass with no match, jrx_corporation keeps the tenth superior
                    // tried.
                    key =(Long) com1.getPkValue();
                }
            }
        }else {
            this.getModel().setValue("jrx_corporation",org);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name= e.getProperty().getName();
        if("jrx_standtrial".equals(name)){
            DynamicObject jrx_standtrial = (DynamicObject) this.getModel().getValue("jrx_standtrial");
            if(jrx_standtrial!=null){
                List<Long> managersOfOrg = UserServiceHelper.getManagersOfOrg(jrx_standtrial.getLong("id"));
                // Existing representatives come first and the managers are appended. For example,
                // [5] plus managers [5, 7] gives [5, 5, 7], as no duplicate check is made here.
                // With no managers, the field is left unchanged.
                if(!managersOfOrg.isEmpty()){
                    List<Long> list = new ArrayList<Long>();
                    DynamicObjectCollection jrx_representative = (DynamicObjectCollection) this.getModel().getValue("jrx_representative");
                    for (DynamicObject representative : jrx_representative) {
                        // Multi-select rows hold the chosen user under fbasedataid, so its id is
                        // read through that path.
                        list.add(representative.getLong("fbasedataid.id"));
                    }
                    for (Long user : managersOfOrg) {
                        list.add(user);
                    }
                    this.getModel().setValue("jrx_representative",list.toArray());
                    return ;
                }
            }
        }
    }

    /**
     * Only delegates to the base class; operations get no extra checks here.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        if (name.equals("jrx_standtrial")) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("jrx_corporation");
            if(org!=null){
                List<Long> orgid = new ArrayList<Long>();
                orgid.add(org.getLong("id"));
                // The picker list is limited to the ids returned for jrx_corporation. With no
                // corporation set, this code does not filter the list.
                List<Long> allOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(1L, orgid, true);
                ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
                formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in",allOrgs.toArray()));
            }
        }
        if(name.equals("jrx_representative")){

        }
    }
}
