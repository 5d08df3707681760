/*
 * Holds view models by string key; clear calls onCleared on each one before emptying the map.
 */
package android.arch.lifecycle;

import java.util.HashMap;

public class ViewModelStore {
    private final HashMap<String, ViewModel> map = new HashMap();

    public final void clear() {
        for (ViewModel viewModel : this.map.values()) {
            viewModel.onCleared();
        }
        this.map.clear();
    }
}
