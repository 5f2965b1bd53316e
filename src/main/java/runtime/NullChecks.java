package runtime;

import kotlin.jvm.internal.Intrinsics;

/** The null checks that Kotlin emits, handed on to the Kotlin runtime. */
public final class NullChecks {

    private NullChecks() {
    }

    /** Throws NullPointerException naming the parameter when value is null. */
    public static void checkParameter(String name, Object value) {
        // Intrinsics takes the value first and the name second, the reverse of this method.
        Intrinsics.checkNotNullParameter(value, name);
    }

    /** Throws the error for a lateinit property read before it was set. */
    public static void throwUninitialized(String name) {
        // Always throws, but Java cannot tell, so callers follow it with their own throw to end
        // the branch.
        Intrinsics.throwUninitializedPropertyAccessException(name);
    }

    /** Throws NullPointerException naming the expression when value is null. */
    public static void checkExpression(String expression, Object value) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }
}
