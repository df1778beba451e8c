/*
 * Wraps the inflated reorder-screen layout: inflate creates the views and finds the back button
 * and RecyclerView by id once, so callers then reach them through fields instead of lookups.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.evderex.rokianafsia.roqya_amrad_nafsiya.R;

/**
 * The view binding of res/layout/fragment_audios_reorder.xml, written as the generated one reads.
 */
public final class FragmentAudiosReorderBinding {
    private final LinearLayout rootView;
    public final Button buttonBack;
    public final RecyclerView recyclerView;

    private FragmentAudiosReorderBinding(LinearLayout rootView, Button buttonBack, RecyclerView recyclerView) {
        this.rootView = rootView;
        this.buttonBack = buttonBack;
        this.recyclerView = recyclerView;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentAudiosReorderBinding inflate(LayoutInflater inflater) {
        // With no parent, the layout params on the XML root are not applied until a caller
        // attaches getRoot() to a container.
        View root = inflater.inflate(R.layout.fragment_audios_reorder, null, false);
        return new FragmentAudiosReorderBinding((LinearLayout) root,
                root.findViewById(R.id.button_back), root.findViewById(R.id.recycler_view));
    }
}
