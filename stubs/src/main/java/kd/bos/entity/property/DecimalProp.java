// Stand-in for the host platform: a Decimal field.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    public DecimalProp(String name, String kind) {
        super(name, kind);
    }
}
