/*
 * Holds a mutable pair of a string id and a string value, each set alone through its own setter or
 * both together through setVar.
 */
package ikernel;

public class StringVar {
    private String id;
    private String value;

    public StringVar(String newid, String newvalue) {
        id = newid;
        value = newvalue;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public void setId(String newid) {
        id = newid;
    }

    public void setValue(String newvalue) {
        value = newvalue;
    }

    public void setVar(String newid, String newvalue) {
        id = newid;
        value = newvalue;
    }

}
