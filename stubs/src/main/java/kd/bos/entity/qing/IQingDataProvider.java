// Stand-in of the host platform: a form plug-in that serves data to a light-analysis panel.
package kd.bos.entity.qing;

public interface IQingDataProvider {
    QingMeta getMeta(String pageId);

    QingData getData(String pageId, int start, int limit);

    void setFilterParameter(String filterParameter);

    String getFilterParameter();
}
