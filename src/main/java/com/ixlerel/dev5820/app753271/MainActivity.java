package com.ixlerel.dev5820.app753271;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: the three audio players and the store link.
 */
public class MainActivity extends Activity implements AdapterView.OnItemClickListener {
    private static final Class<?>[] PLAYERS = {Audioplayer_1590191667_009bd7a68a.class,
            Audioplayer_1590191897_767d8ebe6a.class, Audioplayer_1590192048_90f775f5e6.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.launcher_items)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position < PLAYERS.length) {
            startActivity(new Intent(this, PLAYERS[position]));
        } else {
            new Googleplay_1590192197_70c97ed155().runIntent(this);
        }
    }
}
