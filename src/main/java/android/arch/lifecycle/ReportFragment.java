/*
 * Turns an activity's lifecycle callbacks into Lifecycle events by attaching one fragment to that
 * activity. injectIfNeededIn adds the fragment under a fixed tag unless one is already there. Each
 * fragment callback then calls dispatch, which sends the event to the activity's
 * LifecycleRegistry. For create, start and resume, the optional listener aB is told before the
 * event is dispatched, and onDestroy drops it after the destroy event.
 */
package android.arch.lifecycle;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.annotation.RestrictTo;

@RestrictTo
public class ReportFragment extends Fragment {
    /**
     * Optional listener; the helpers a, b and c null-check it, so it may stay unset.
     */
    private a aB;

    interface a {
        void onCreate();

        void onResume();

        void onStart();
    }

    public static void injectIfNeededIn(Activity activity) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        // The tag lookup makes repeated calls do nothing, so an activity gets at most one such
        // fragment.
        if (fragmentManager.findFragmentByTag("android.arch.lifecycle.LifecycleDispatcher.report_fragment_tag") == null) {
            fragmentManager.beginTransaction().add(new ReportFragment(), "android.arch.lifecycle.LifecycleDispatcher.report_fragment_tag").commit();
            // Runs the pending add now rather than later, so the fragment is attached by the time
            // this method returns.
            fragmentManager.executePendingTransactions();
        }
    }

    private void a(a listener) {
        if (listener != null) {
            listener.onCreate();
        }
    }

    private void b(a listener) {
        if (listener != null) {
            listener.onStart();
        }
    }

    private void dispatch(Lifecycle.Event event) {
        Activity activity = getActivity();
        // A LifecycleRegistryOwner is tried first; any other activity type receives no event.
        if (activity instanceof LifecycleRegistryOwner) {
            ((LifecycleRegistryOwner) activity).getLifecycle().handleLifecycleEvent(event);
        } else if (activity instanceof LifecycleOwner) {
            Lifecycle lifecycle = ((LifecycleOwner) activity).getLifecycle();
            // A LifecycleOwner whose lifecycle is not a LifecycleRegistry is skipped without
            // error.
            if (lifecycle instanceof LifecycleRegistry) {
                ((LifecycleRegistry) lifecycle).handleLifecycleEvent(event);
            }
        }
    }

    private void c(a listener) {
        if (listener != null) {
            listener.onResume();
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        a(this.aB);
        dispatch(Lifecycle.Event.ON_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dispatch(Lifecycle.Event.ON_DESTROY);
        // Cleared only after ON_DESTROY has been dispatched, so the listener is not held past this
        // fragment's end.
        this.aB = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        dispatch(Lifecycle.Event.ON_PAUSE);
    }

    @Override
    public void onResume() {
        super.onResume();
        c(this.aB);
        dispatch(Lifecycle.Event.ON_RESUME);
    }

    @Override
    public void onStart() {
        super.onStart();
        b(this.aB);
        dispatch(Lifecycle.Event.ON_START);
    }

    @Override
    public void onStop() {
        super.onStop();
        dispatch(Lifecycle.Event.ON_STOP);
    }
}
