/*
 * Static forwarding helpers: each overload named m takes a view or collection as its first
 * argument, makes exactly one call on it and returns that call's result or nothing, with no shared
 * state and no required call order.
 */
package com.google.common.base;

public final /* synthetic */ class Optional$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ android.view.WindowInsets m(com.google.android.material.snackbar.BaseTransientBottomBar.SnackbarBaseLayout snackbarBaseLayout) {
        // The insets are returned unchanged, so any null handling rests with the caller.
        return snackbarBaseLayout.getRootWindowInsets();
    }

    public static /* synthetic */ android.view.autofill.AutofillId m(com.google.android.material.textfield.TextInputLayout textInputLayout) {
        return textInputLayout.getAutofillId();
    }

    public static /* synthetic */ java.util.Spliterator m(java.util.Collection collection) {
        // The spliterator's characteristics come from the collection's own implementation.
        return collection.spliterator();
    }

    public static /* synthetic */ void m(com.google.android.material.navigation.NavigationBarItemView navigationBarItemView, boolean z) {
        navigationBarItemView.setDefaultFocusHighlightEnabled(z);
    }

    public static /* synthetic */ void m(com.google.android.material.search.SearchBar searchBar, java.lang.Runnable runnable) {
        searchBar.setHandwritingDelegatorCallback(runnable);
    }

    public static /* synthetic */ void m(com.google.android.material.textfield.TextInputLayout textInputLayout, android.view.ViewStructure viewStructure, int i) {
        textInputLayout.onProvideAutofillStructure(viewStructure, i);
    }

    /**
     * This shares its parameter types with the overload above, so it needs the distinct name m$1
     * and forwards to the virtual-structure variant.
     */
    public static /* synthetic */ void m$1(com.google.android.material.textfield.TextInputLayout textInputLayout, android.view.ViewStructure viewStructure, int i) {
        textInputLayout.onProvideAutofillVirtualStructure(viewStructure, i);
    }
}
