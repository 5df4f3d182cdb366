/*
 * Drives a delegate whose callbacks appear only once a flag is set, and checks its behaviour until
 * then. Lifecycle calls are queued and replayed in order. A pause, stop, destroyView or destroy
 * drops queued tasks at and above its level. Saved state is kept and merged, and the frame shows
 * an availability error view with a fix button. A last test checks that fromBinder gives back the
 * local object, a proxy or null.
 */
package app.lifecycle

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Binder
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LifecycleDelegateTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).create().get()
    private val inflater = LayoutInflater.from(activity)

    /** Records the calls it gets; its view is a TextView. */
    class Recorder : LifecycleCallbacks {
        // Each callback appends its own name, so the tests can compare whole call sequences.
        val calls = mutableListOf<String>()
        var saved: Bundle? = null
        override fun onCreate(savedInstanceState: Bundle?) { calls += "create"; saved = savedInstanceState }
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            calls += "view"
            return TextView(inflater.context).apply { text = "delegate view" }
        }
        override fun onDestroy() { calls += "destroy" }
        override fun onDestroyView() { calls += "destroyView" }
        override fun onAttach(activity: Activity, options: Bundle?, savedInstanceState: Bundle?) { calls += "attach" }
        override fun onLowMemory() { calls += "lowMemory" }
        override fun onPause() { calls += "pause" }
        override fun onResume() { calls += "resume" }
        override fun onSaveInstanceState(outState: Bundle) { calls += "save" }
        override fun onStart() { calls += "start" }
        override fun onStop() { calls += "stop" }
    }

    /** Creates its callbacks once ready is set, as a map delegate does once the map loads. */
    class Delegate : LifecycleDelegate<Recorder>() {
        var ready = false
        val recorder = Recorder()
        override fun initialize(host: LifecycleHost<Recorder>) {
            // While ready is false the host is never called, so every lifecycle call stays queued.
            // The tests set ready and make one more call to create the callbacks.
            if (ready) host.onDelegateCreated(recorder)
        }
    }

    @Test
    fun queuedCallsReplayInOrderOnceCallbacksExist() {
        val delegate = Delegate()
        delegate.onAttach(activity, null, null)
        delegate.onCreate(null)
        // The frame is handed out before any callbacks exist, and the delegate view must later
        // land in this same frame.
        val frame = delegate.onCreateView(inflater, null, null) as FrameLayout
        delegate.onStart()
        assertTrue(delegate.recorder.calls.isEmpty())
        assertNull(delegate.getDelegate())
        delegate.ready = true
        // With ready set, this call creates the callbacks, replays attach, create, view and start,
        // and ends the sequence with resume.
        delegate.onResume()
        assertEquals(listOf("attach", "create", "view", "start", "resume"), delegate.recorder.calls)
        assertSame(delegate.recorder, delegate.getDelegate())
        assertEquals("delegate view", (frame.getChildAt(0) as TextView).text)
        // A single child shows that the error view was removed rather than left beside the
        // delegate view.
        assertEquals(1, frame.childCount)
        delegate.onPause()
        delegate.onLowMemory()
        delegate.onStop()
        delegate.onDestroyView()
        delegate.onDestroy()
        // Once the callbacks exist, calls go straight through; drop(5) skips the five replayed
        // entries.
        assertEquals(listOf("pause", "lowMemory", "stop", "destroyView", "destroy"), delegate.recorder.calls.drop(5))
    }

    @Test
    fun pauseStopDestroyViewAndDestroyDropQueuedTasksOfTheirLevelAndAbove() {
        val delegate = Delegate()
        delegate.onAttach(activity, null, null)
        delegate.onCreate(null)
        delegate.onCreateView(inflater, null, null)
        delegate.onStart()
        delegate.onResume()
        delegate.onPause()
        delegate.onStop()
        delegate.onDestroyView()
        // Trace: the queue held attach at 0, create at 1, view at 2, start, and resume at 5.
        // Pause, stop and destroyView dropped everything from view up, so attach and create
        // replay, and then the onStart below runs.
        delegate.ready = true
        delegate.onStart()
        assertEquals(listOf("attach", "create", "start"), delegate.recorder.calls)

        val destroyed = Delegate()
        destroyed.onAttach(activity, null, null)
        destroyed.onCreate(null)
        destroyed.onStart()
        // Destroy drops create and start but keeps attach at level 0, so the later resume follows
        // attach directly.
        destroyed.onDestroy()
        destroyed.ready = true
        destroyed.onResume()
        assertEquals(listOf("attach", "resume"), destroyed.recorder.calls)
    }

    @Test
    fun savedStateIsKeptAndMergedUntilTheCallbacksExist() {
        val delegate = Delegate()
        val first = Bundle().apply { putInt("a", 1); putInt("b", 1) }
        delegate.onCreate(first)
        // Changing the bundle after onCreate must not reach what was kept, since out still reads a
        // as 1.
        first.putInt("a", 9)
        // The attach bundle is merged over the first one: b becomes 2 and c is added, which gives
        // 1, 2, 3.
        delegate.onAttach(activity, null, Bundle().apply { putInt("b", 2); putInt("c", 3) })
        val out = Bundle()
        delegate.onSaveInstanceState(out)
        assertEquals(listOf(1, 2, 3), listOf("a", "b", "c").map { out.getInt(it) })

        delegate.ready = true
        delegate.onStart()
        val after = Bundle()
        delegate.onSaveInstanceState(after)
        // Once the callbacks exist the delegate writes no saved state of its own; the save goes to
        // the callbacks, which record it last.
        assertTrue(after.isEmpty)
        assertEquals("save", delegate.recorder.calls.last())
    }

    @Test
    fun withoutCallbacksTheViewTellsWhyAndOffersTheFix() {
        // Each call builds a new delegate that has no callbacks, so its frame holds the error
        // view, a LinearLayout whose first child is the message.
        fun errorView(): LinearLayout =
            (Delegate().onCreateView(inflater, null, null) as FrameLayout).getChildAt(0) as LinearLayout

        // Not installed: the message and an Install button that opens the store listing.
        var view = errorView()
        assertEquals(activity.getString(garnera.WildGameTracker.R.string.services_missing_text), (view.getChildAt(0) as TextView).text)
        // The fix button carries the id button1. Robolectric records the intent it starts instead
        // of launching anything.
        view.findViewById<View>(android.R.id.button1).performClick()
        val started: Intent = shadowOf(activity).nextStartedActivity
        assertEquals("market://details?id=com.google.android.gms", started.dataString)

        // Installed but turned off: a button that opens its settings.
        val info = PackageInfo().apply {
            packageName = "com.google.android.gms"
            applicationInfo = ApplicationInfo().apply { packageName = "com.google.android.gms"; enabled = false }
        }
        // Registering the package with enabled set to false makes the checker report the services
        // as disabled.
        shadowOf(activity.packageManager).installPackage(info)
        view = errorView()
        assertEquals(activity.getString(garnera.WildGameTracker.R.string.services_disabled_text), (view.getChildAt(0) as TextView).text)
        view.findViewById<View>(android.R.id.button1).performClick()
        assertEquals("package:com.google.android.gms", shadowOf(activity).nextStartedActivity.dataString)

        // Installed and on: no fix to offer.
        info.applicationInfo!!.enabled = true
        shadowOf(activity.packageManager).installPackage(info)
        view = errorView()
        // Only the message is left, because success has no resolution intent and so no button.
        assertEquals(1, view.childCount)
    }

    @Test
    fun fromBinderGivesTheLocalObjectAProxyOrNull() {
        val local = object : IObjectWrapper.ObjectWrapperStub() {}
        assertSame(local, IObjectWrapper.ObjectWrapperStub.fromBinder(local.asBinder()))
        val remote = Binder()
        // A plain Binder has nothing registered under the descriptor, so fromBinder wraps it in a
        // proxy instead of returning it.
        val proxy = IObjectWrapper.ObjectWrapperStub.fromBinder(remote)
        assertNotSame(remote, proxy)
        assertSame(remote, proxy.asBinder())
        assertNull(IObjectWrapper.ObjectWrapperStub.fromBinder(null))
    }
}
