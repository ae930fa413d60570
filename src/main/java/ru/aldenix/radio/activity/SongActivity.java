/*
 * Shows the song search for the "query" string extra, filling the whole content area. On
 * recreation the fragment manager's restored fragment is kept rather than replaced.
 */
package ru.aldenix.radio.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ru.aldenix.radio.fragment.SongFragment;

/**
 * Shows the song search for the "query" extra.
 */
public class SongActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, SongFragment.newInstance(getIntent().getStringExtra("query")))
                    .commit();
        }
    }
}
