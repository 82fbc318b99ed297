/*
 * Launch activity that shows FindWordFragment in main_content.
 */
package com.evbedor.category;

import android.os.Bundle;

import com.evbedor.category.fragment.FindWordFragment;

public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Adds the fragment only on first creation. After recreation the fragment manager restores
        // the existing fragment, and adding another would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.main_content, new FindWordFragment()).commit();
        }
    }
}
