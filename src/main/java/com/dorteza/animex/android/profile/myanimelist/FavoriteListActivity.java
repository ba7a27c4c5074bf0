/*
 * Hosts FavoritesFragment for the user passed as uid inside an empty container layout. onCreate
 * places the fragment with a replace transaction that is also added to the back stack.
 */
package com.dorteza.animex.android.profile.myanimelist;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.dorteza.animex.android.activities.BaseActivity;
import com.dorteza.animex.android.fragments.FavoritesFragment;
import com.dorteza.animex.android.gp2.R;

public class FavoriteListActivity extends BaseActivity {


    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        //make empty layout
        setContentView(R.layout.activity_empty);

        try {
            Intent intent = getIntent();
            String userId = intent.getStringExtra("uid");

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.empty_container,
                    FavoritesFragment.newInstanceForUser(userId));
            transaction.addToBackStack(null);

            transaction.commit();
        } catch (Exception e){
        }

    }
}
