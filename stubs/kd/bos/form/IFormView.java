/* Stand-in for the host platform's form view: the page id and show parameter of an open form. */
package kd.bos.form;

public interface IFormView {
    String getPageId();

    FormShowParameter getFormShowParameter();
}
