// Stand-in for the platform's kd.bos.mvc.form.IFormController: loads a page headlessly, written from this project's calls.
package kd.bos.mvc.form;

public interface IFormController {

    void loadData();

    void destory();
}
