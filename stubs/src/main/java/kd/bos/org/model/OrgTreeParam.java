// Stand-in for the platform's kd.bos.org.model.OrgTreeParam: which org's children in which org view, written from this project's calls.
package kd.bos.org.model;

import java.io.Serializable;

public class OrgTreeParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long orgViewId;
    private Long id;

    public Long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(Long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
