// Stand-in for the host platform: a form's configuration.
package kd.bos.form;

public class FormConfig {
    private final FormShowParameter parameter;

    FormConfig(FormShowParameter parameter) {
        this.parameter = parameter;
    }

    public String getAppId() {
        return parameter.getAppId();
    }
}
