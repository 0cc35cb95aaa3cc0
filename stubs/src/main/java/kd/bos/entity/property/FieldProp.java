// Stand-in for the host platform: a field of a form, with its must-input flag.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {
    private boolean mustInput;

    public FieldProp(String name, String kind) {
        super(name, kind);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
