package reflection;

import runtime.ClassReference;

/** Class names as Kotlin reflection gives them. */
public final class ClassNames {

    private ClassNames() {
    }

    /** The qualified name, or null for a local or anonymous class. */
    public static String canonicalName(ClassReference reference) {
        return reference.kotlinClass.getQualifiedName();
    }
}
