/*
 * Robolectric tests that launch MainActivity and check what the user sees. The start destination
 * shows the three playlist titles. A drag driven through ItemMoveCallback changes the order both
 * now and in a newly built activity. The screen's back button and system back only pop the
 * navigation stack. start builds a new activity for every test, and list lays out the RecyclerView
 * by hand so that its rows exist as child views.
 */
package com.evderex.rokianafsia.roqya_amrad_nafsiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import adapter.AudioAdapter;

import util.ItemMoveCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void start() {
        // The factory keeps the first test's application in a static field; each test starts anew.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static RecyclerView list(MainActivity activity) {
        // Runs the main-looper work that is still pending, such as fragment transactions and
        // posted updates, before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // A measure spec of 0 is UNSPECIFIED with size 0. Layout to 480x800 then makes the
        // RecyclerView create its row views; without it getChildCount stays 0.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static List<String> rows(MainActivity activity) {
        RecyclerView list = list(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row's root is a TextView, the same view AudioAdapter inflates for a row.
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    @Test
    public void showsReorderScreenWithPlaylist() {
        assertEquals(R.id.audiosReorderFragment,
                Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId());
        assertEquals(List.of("Placeholder audio one", "Audio 2", "Placeholder audio three"), rows(activity));
    }

    @Test
    public void dragSavesNewOrderForNextStart() {
        RecyclerView list = list(activity);
        // Calls onMove and clearView directly on the live adapter instead of sending touch events.
        ItemMoveCallback callback = new ItemMoveCallback((AudioAdapter) list.getAdapter());
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        // Moves row 0 onto row 1: the adapter removes "Placeholder audio one" and inserts it at
        // index 1, which gives the order in moved.
        callback.onMove(list, first, list.findViewHolderForAdapterPosition(1));
        callback.clearView(list, first);

        List<String> moved = List.of("Audio 2", "Placeholder audio one", "Placeholder audio three");
        assertEquals(moved, rows(activity));
        // A second activity has its own view model, so seeing the same order there shows that the
        // order outlived the first activity.
        assertEquals(moved, rows(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    @Test
    public void backNavigatesUpOnly() {
        // Two navigations to the current destination push two back-stack entries in the nav host's
        // child fragment manager.
        Navigation.findNavController(activity, R.id.nav_host_fragment).navigate(R.id.audiosReorderFragment);
        Navigation.findNavController(activity, R.id.nav_host_fragment).navigate(R.id.audiosReorderFragment);
        shadowOf(Looper.getMainLooper()).idle();
        FragmentManager fragments = activity.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment).getChildFragmentManager();

        // The screen's back button pops one entry, so the count goes from 2 to 1.
        activity.findViewById(R.id.button_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, fragments.getBackStackEntryCount());
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, fragments.getBackStackEntryCount());
        // With an empty stack, another system back must leave the activity running, which
        // isFinishing checks.
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, fragments.getBackStackEntryCount());
        assertFalse(activity.isFinishing());
    }
}
