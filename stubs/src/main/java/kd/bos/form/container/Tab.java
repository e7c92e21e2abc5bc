// Stand-in of the host platform: a tab control (its current page).
package kd.bos.form.container;

public interface Tab extends Container {

    void activeTab(String tabKey);

    String getCurrentTab();
}
