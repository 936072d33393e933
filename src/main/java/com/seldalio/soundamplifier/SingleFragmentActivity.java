/*
 * Subclasses supply the fragment through createFragment(). onCreate inflates a layout holding
 * fragment_container and adds that fragment in one transaction.
 */
package com.seldalio.soundamplifier;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Shows the one fragment that createFragment() builds, only when the container holds none yet.
 */
public abstract class SingleFragmentActivity extends AppCompatActivity {

    protected abstract Fragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        FragmentManager fm = getSupportFragmentManager();
        // After a recreation, such as a rotation, the FragmentManager has already restored the old
        // fragment into the container, so adding again would stack a second copy.
        if (fm.findFragmentById(R.id.fragment_container) == null) {
            fm.beginTransaction()
                    .add(R.id.fragment_container, createFragment())
                    .commit();
        }
    }
}
