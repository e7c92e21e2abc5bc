package com.torvilix.oa.interfaces;

import java.util.List;

/**
 * A to-do message for the office platform, sent as JSON (one property per field below).
 */
public class ZCTMsgInfo {

    /** Sending system. */
    private String systemId;
    /** Application id. */
    private String appCode;
    /** Title of the to-do. */
    private String title;
    /** Subtitle of the to-do. */
    private String subTitle;
    /** Title of the content. */
    private String contTitle;
    /** Description lines. */
    private List<ZCTMsgSummary> summary;
    /** Kind of receiver ids. */
    private String recvtype;
    /** Receivers (user numbers). */
    private List<String> receiver;
    /** Link opening the task. */
    private String url;

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getContTitle() {
        return contTitle;
    }

    public void setContTitle(String contTitle) {
        this.contTitle = contTitle;
    }

    public List<ZCTMsgSummary> getSummary() {
        return summary;
    }

    public void setSummary(List<ZCTMsgSummary> summary) {
        this.summary = summary;
    }

    public String getRecvtype() {
        return recvtype;
    }

    public void setRecvtype(String recvtype) {
        this.recvtype = recvtype;
    }

    public List<String> getReceiver() {
        return receiver;
    }

    public void setReceiver(List<String> receiver) {
        this.receiver = receiver;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
