package android.arch.lifecycle;

public class MutableLiveData<T> extends LiveData<T> {
    /**
     * Delegates straight to LiveData.
     */
    @Override
    public void d(T value) {
        super.d(value);
    }

    @Override
    public void setValue(T value) {
        super.setValue(value);
    }
}
