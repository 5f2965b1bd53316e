package viewmodels;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.jvm.JvmClassMappingKt;

import runtime.ClassReference;

/** Looks up a view model by key in a store, creating it with the factory when absent. */
public final class ViewModelResolver {

    private final ViewModelProvider provider;

    public ViewModelResolver(ViewModelStore store, ViewModelProvider.Factory factory, CreationExtras extras) {
        provider = new ViewModelProvider(store, factory, extras);
    }

    @SuppressWarnings("unchecked")
    public ViewModel get(ClassReference modelClass, String key) {
        return provider.get(key, (Class<ViewModel>) JvmClassMappingKt.getJavaClass(modelClass.kotlinClass));
    }
}
