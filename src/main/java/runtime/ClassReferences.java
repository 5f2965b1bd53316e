package runtime;

import kotlin.jvm.internal.Reflection;

/** Makes ClassReference objects from Java classes. */
public final class ClassReferences {

    private ClassReferences() {
    }

    public static ClassReference of(Class<?> javaClass) {
        return new ClassReference(Reflection.getOrCreateKotlinClass(javaClass));
    }
}
