// Stand-in for the platform's kd.bos.form.ShowType: how a form opens, written from this project's calls.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage,
    Modal
}
