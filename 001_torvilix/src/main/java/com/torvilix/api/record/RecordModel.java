/*
 * Carries the request body of the archive handover result endpoint: seven text fields, each bound
 * by an ApiParam name equal to its field name and read by RecordApiService when it builds the
 * saved record.
 */
package com.torvilix.api.record;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

import scala.Serializable;

@ApiModel
public class RecordModel implements Serializable {

    /**
     * reqid must hold decimal digits that fit a long, because RecordApiService parses it as the
     * transfer record id.
     */
    @ApiParam(value = "reqid")
    private String reqid;
    @ApiParam(value = "appid")
    private String appid;
    @ApiParam(value = "apptoken")
    private String apptoken;
    @ApiParam(value = "companycode")
    private String companycode;
    @ApiParam(value = "fondsname")
    private String fondsname;
    @ApiParam(value = "rsltcode")
    private String rsltcode;
    @ApiParam(value = "rsltdesc")
    private String rsltdesc;

    // Getter and Setter methods

    public String getReqid() {
        return reqid;
    }

    public void setReqid(String reqid) {
        this.reqid = reqid;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getApptoken() {
        return apptoken;
    }

    public void setApptoken(String apptoken) {
        this.apptoken = apptoken;
    }

    /**
     * The accessor pair is named Companycoded while the field and its ApiParam stay companycode;
     * RecordApiService calls getCompanycoded, so renaming it means changing that call too.
     */
    public String getCompanycoded() {
        return companycode;
    }

    public void setCompanycoded(String companycode) {
        this.companycode = companycode;
    }

    public String getFondsname() {
        return fondsname;
    }

    public void setFondsname(String fondsname) {
        this.fondsname = fondsname;
    }

    public String getRsltcode() {
        return rsltcode;
    }

    public void setRsltcode(String rsltcode) {
        this.rsltcode = rsltcode;
    }

    public String getRsltdesc() {
        return rsltdesc;
    }

    public void setRsltdesc(String rsltdesc) {
        this.rsltdesc = rsltdesc;
    }
}
