package runtime;

import kotlin.reflect.KClass;

/** A class as Kotlin sees it (its KClass). */
public final class ClassReference {

    public final KClass<?> kotlinClass;

    ClassReference(KClass<?> kotlinClass) {
        this.kotlinClass = kotlinClass;
    }
}
