/*
 * Hosts one AmplifierFragment, supplied to SingleFragmentActivity through newInstance.
 */
package com.seldalio.soundamplifier;

import androidx.fragment.app.Fragment;

public class AmplifierActivity extends SingleFragmentActivity {
    @Override
    protected Fragment createFragment() {
        return AmplifierFragment.newInstance();
    }
}
