/*
 * Lets the user pick which people belong to the file level whose id is passed in the "eid" custom
 * parameter, using a transfer container. After binding, the current jrx_filelevelperson entries
 * are shown as selected, and every bos_user is offered under a single "全部" tree root. Pressing
 * jrx_submit replaces the level's person entries with the selection, saves, returns "ok" to the
 * parent and closes. jrx_close simply closes. Both handlers reload the file level from the
 * database by "eid", so nothing is shared between them except that parameter.
 */
package com.torvilix.cbc.file.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.TransferContainer;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.transfer.TransferNode;
import kd.bos.form.transfer.TransferTreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 设置人员信息插件
 */
public class FileLevelSetPersonPlugin extends AbstractFormPlugin{

    @Override
    public void afterBindData(EventObject e)
    {
        super.afterBindData(e);
        // The container is filled only after data binding, once the form show parameters are
        // available.
        loadperson();
    }

    /**
     * 加载人员信息
     */
    private void loadperson() {
        TransferContainer transferContainerDefaultStyle = (TransferContainer) getControl("jrx_transfercontainerap");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Without a non-null "eid", the container is left empty.
        if(customParams!=null && customParams.containsKey("eid")
                && customParams.get("eid")!=null) {
        DynamicObject filelevel = BusinessDataServiceHelper.loadSingle(customParams.get("eid"),
                "jrx_filelevel");
        // Collects the primary keys, as strings, of the currently assigned people. These keys mark
        // which nodes start as selected in both the list and the tree.
        List<String> personlist = new ArrayList<>();
        DynamicObjectCollection filelevelperson=filelevel.getDynamicObjectCollection("jrx_filelevelperson");
        // When the level has no person entries, the list data is never set, and the tree below
        // starts with nothing selected.
        if(filelevelperson.size()>0){
            List<TransferNode> transferNodeListData= new ArrayList<>(filelevelperson.size());
            filelevelperson.forEach(filelevelPerson->{
                // Entries whose jrx_person is empty are skipped. They add neither a node nor a
                // selected id.
                if(filelevelPerson.getDynamicObject("jrx_person")!=null){
                    DynamicObject jrx_person = filelevelPerson.getDynamicObject("jrx_person");
                    personlist.add(jrx_person.getPkValue().toString());
                    // The node id is the user's primary key as a string, and the label is
                    // "number-name", such as "001-Li". Submit relies on these ids.
                    transferNodeListData.add(new TransferNode(filelevelPerson.getDynamicObject("jrx_person").getPkValue().toString(),
                            jrx_person.getString("number")+"-"+jrx_person.getString("name"),true));
                }
            });
            transferContainerDefaultStyle.setTransferListData(transferNodeListData,personlist);
        }
        TransferTreeNode rootNode = new TransferTreeNode("root", "全部", true);
        rootNode.setIsOpened(Boolean.TRUE);
        // A 1=1 condition matches every row, so all users are loaded as children of the root.
        QFilter filter = new QFilter("1","=","1");
        DynamicObject[] load = BusinessDataServiceHelper.load("bos_user", "number,name", new QFilter[]{filter});
        for (DynamicObject dyo : load) {
            TransferTreeNode childNode = new TransferTreeNode(dyo.getPkValue().toString(),
                    dyo.getString("number")+"-"+dyo.getString("name"), false);
            rootNode.addChild(childNode);
        }
        // The same personlist marks which tree nodes start selected.
        transferContainerDefaultStyle.setTransferTreeNoteData(rootNode,personlist);

        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Clicks from the toolbar reach itemClick only because of this registration.
        this.addItemClickListeners(new String[]{"jrx_toolbarap"});
    }

    /**
     * 点击
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if(key.equals("jrx_submit")){
            TransferContainer transferContainerDefaultStyle = (TransferContainer) getControl("jrx_transfercontainerap");
            // Each selected item is handled as a map whose "id" entry holds the user primary key
            // set as the node id in loadperson.
            List<Object> selectedIdsDefaultStyle=transferContainerDefaultStyle.getSelectedData();
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            if(customParams!=null && customParams.containsKey("eid")
                    && customParams.get("eid")!=null) {
                // An empty selection skips the save, so the existing assignments stay as they are.
                // The form still returns "ok" and closes.
                if(selectedIdsDefaultStyle!=null && !selectedIdsDefaultStyle.isEmpty()){
                    DynamicObject filelevel = BusinessDataServiceHelper.loadSingle(customParams.get("eid"),
                            "jrx_filelevel");
                    DynamicObjectCollection filelevelperson=filelevel.getDynamicObjectCollection("jrx_filelevelperson");
                    // Clearing before adding makes the save a full replacement of the person
                    // entries, not a merge.
                    filelevelperson.clear();
                    for (Object obj : selectedIdsDefaultStyle) {
                        Map<String, Object> map = (Map<String, Object>) obj;
                        String id = (String) map.get("id");
                        DynamicObject addNew = filelevel.getDynamicObjectCollection("jrx_filelevelperson").addNew();
                        // Each selected id triggers its own user load from the database.
                        DynamicObject user=BusinessDataServiceHelper.loadSingle(id, "bos_user");
                        addNew.set("jrx_person",user);
                    }
                    SaveServiceHelper.save(new DynamicObject[]{filelevel});
                }
            }
            // The parent receives "ok" whenever submit is pressed, whether or not anything was
            // saved.
            getView().returnDataToParent("ok");
            getView().close();
        }
        if(key.equals("jrx_close")){
            getView().close();
        }
    }
}
