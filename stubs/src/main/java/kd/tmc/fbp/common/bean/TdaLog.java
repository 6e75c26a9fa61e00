// Replacement of the treasury base library's kd.tmc.fbp.common.bean.TdaLog: the run log of one report or card query, written from this project's calls.
package kd.tmc.fbp.common.bean;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public class TdaLog implements Serializable {

    private static final long serialVersionUID = 1L;

    private String formId;
    private DynamicObject orgView;
    private DynamicObject org;
    private String snapitem;
    private String desc;
    private String exception;
    private Long costtime;

    public TdaLog() {
    }

    public TdaLog(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public DynamicObject getOrgView() {
        return orgView;
    }

    public void setOrgView(DynamicObject orgView) {
        this.orgView = orgView;
    }

    public DynamicObject getOrg() {
        return org;
    }

    public void setOrg(DynamicObject org) {
        this.org = org;
    }

    public String getSnapitem() {
        return snapitem;
    }

    public void setSnapitem(String snapitem) {
        this.snapitem = snapitem;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getException() {
        return exception;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    public Long getCosttime() {
        return costtime;
    }

    public void setCosttime(Long costtime) {
        this.costtime = costtime;
    }

    @Override
    public String toString() {
        return "TdaLog{formId=" + formId + ", orgView=" + (orgView == null ? null : orgView.getPkValue())
                + ", org=" + (org == null ? null : org.getPkValue()) + ", snapitem=" + snapitem + ", desc=" + desc
                + ", costtime=" + costtime + (exception == null ? "" : ", exception=" + exception) + "}";
    }
}
