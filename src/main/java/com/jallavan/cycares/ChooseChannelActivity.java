/*
 * Shows the locally stored forum sections as a plain list of names, returns the tapped one to the
 * caller and closes.
 */
package com.jallavan.cycares;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jallavan.cycares.model.Channel;
import com.jallavan.cycares.model.dao.ChannelDao;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the forum section of a new post from the cached sections; answers 3002 with the section
 * under "channel".
 */
public class ChooseChannelActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    public static final int RESULT_CHANNEL = 3002;

    /**
     * Kept so that a tapped row can be turned back into its Channel.
     */
    private List<Channel> channels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_channel);

        channels = ChannelDao.queryChannels(false);
        // names is built in the same order as channels, so one list position indexes both.
        List<String> names = new ArrayList<String>();
        for (Channel channel : channels) {
            names.add(channel.getName());
        }
        ListView listView = (ListView) findViewById(R.id.lv_choose_channel);
        listView.setAdapter(new ArrayAdapter<String>(this, R.layout.listitem_choose_channel, names));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent data = new Intent();
        data.putExtra("channel", channels.get(position));
        // The answer uses 3002 rather than RESULT_OK. Pressing back returns no section and the
        // default cancelled result.
        setResult(RESULT_CHANNEL, data);
        finish();
    }
}
