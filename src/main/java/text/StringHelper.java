package text;

/** String joining as Kotlin string templates do it: null becomes "null". */
public final class StringHelper {

    private StringHelper() {
    }

    public static String concat(Object a, Object b, Object c) {
        // valueOf makes the first operand a String, so b and c are appended as text and null
        // becomes "null".
        return String.valueOf(a) + b + c;
    }
}
