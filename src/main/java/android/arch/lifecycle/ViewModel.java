/*
 * Base for models, whose onCleared hook does nothing unless a subclass overrides it.
 */
package android.arch.lifecycle;

public abstract class ViewModel {
    protected void onCleared() {
    }
}
