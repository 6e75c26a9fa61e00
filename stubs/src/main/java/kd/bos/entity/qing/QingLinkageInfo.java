// Stand-in for the platform's kd.bos.entity.qing.QingLinkageInfo: one report an analysis card links to, written from this project's calls.
package kd.bos.entity.qing;

public class QingLinkageInfo {

    private String formKey;
    private String formDisplayName;
    private String formPrimaryKey;

    public String getFormKey() {
        return formKey;
    }

    /** JSON text with AppId, FormId, System, CtrKey and PageId. */
    public void setFormKey(String formKey) {
        this.formKey = formKey;
    }

    public String getFormDisplayName() {
        return formDisplayName;
    }

    public void setFormDisplayName(String formDisplayName) {
        this.formDisplayName = formDisplayName;
    }

    public String getFormPrimaryKey() {
        return formPrimaryKey;
    }

    public void setFormPrimaryKey(String formPrimaryKey) {
        this.formPrimaryKey = formPrimaryKey;
    }
}
