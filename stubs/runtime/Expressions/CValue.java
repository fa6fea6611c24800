// Stand-in for the game runtime: the value an expression gives back, a number or a string.
package Expressions;

public class CValue {
    private Object value;

    public CValue(int value) {
        this.value = value;
    }

    public CValue(String value) {
        this.value = value;
    }

    public void forceInt(int value) {
        this.value = value;
    }

    public void forceString(String value) {
        this.value = value;
    }

    public int getInt() {
        return value instanceof Integer ? (Integer) value : 0;
    }

    public String getString() {
        return value instanceof String ? (String) value : "";
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
