package com.torvilix.api.supplierdata;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

import scala.Serializable;

/**
 * An attached file of a supplier request (a letter of authorisation or a certificate file).
 */
@ApiModel
public class Powerattorney implements Serializable {
    @ApiParam("filename")
    private String filename;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }
}
