// Stand-in for the host platform: a Long field.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    public LongProp(String name, String kind) {
        super(name, kind);
    }
}
