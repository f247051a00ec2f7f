/*
 * Lists the screen titles from one string array; a tap takes the class name at the same position
 * in a second array and starts that activity through Navigator.
 */
package com.evdenix.lagublackpinkoffline;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The home screen: lists the screens and opens the chosen one. */
public class MainActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        try {
            // The two arrays must line up by position; a name that matches no class makes the tap
            // do nothing.
            Class<?> screen = Class.forName(getResources().getStringArray(R.array.activity_000_screens)[position]);
            Navigator.navigate(this, new Intent(this, screen));
        } catch (ClassNotFoundException e) {
        }
    }
}
