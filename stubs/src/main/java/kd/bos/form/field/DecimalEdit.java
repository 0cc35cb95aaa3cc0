// Stand-in for the host platform: a number field control.
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {
    public DecimalEdit(String key) {
        super(key);
    }
}
