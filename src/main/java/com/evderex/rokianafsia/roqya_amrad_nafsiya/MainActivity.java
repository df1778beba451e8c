package com.evderex.rokianafsia.roqya_amrad_nafsiya;

import androidx.fragment.app.FragmentActivity;

/**
 * The launcher: its layout hosts the navigation graph, whose start is the reorder screen.
 */
public class MainActivity extends FragmentActivity {
    /**
     * The layout given to this constructor is inflated during onCreate, with no override needed.
     */
    public MainActivity() {
        super(R.layout.activity_main);
    }
}
