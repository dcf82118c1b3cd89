/*
 * Lists the top songs that a Volley JsonArrayRequest fetches from Config.TOP_URL, with covers
 * loaded through an ImageLoader, and starts PlayerService on the tapped row by handing it the
 * whole list and the index. The player panel reads the playing song from Config.mCurrentData at
 * Config.mCurrentPosition and the play state from PlayerService.isPlaying. It is redrawn on each
 * broadcast the service sends, on the play/pause button, and on an intent asking for the big
 * player. The receiver is registered in onCreate and unregistered in onDestroy, before the request
 * queue is stopped.
 */
package com.brarolix;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.brarolix.extras.Config;
import com.brarolix.extras.SlidingPanel;
import com.brarolix.pojo.Song;
import com.brarolix.services.PlayerService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The start screen: the top songs, loaded with Volley, and below them the player panel for the
 * song that PlayerService plays.
 */
public class ActivityMain extends Activity {

    /**
     * Backs mAdapter directly: loadSongs fills it in place and then calls notifyDataSetChanged,
     * and play passes it to the service, so a row's position is its index here.
     */
    private final ArrayList<Song> mSongs = new ArrayList<>();
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    private ArrayAdapter<Song> mAdapter;
    private TextView mStatus;
    private SlidingPanel mPanel;
    private TextView mPanelSong;
    private ProgressBar mProgress;
    private Button mPlayPause;
    private CheckBox mShuffle;

    /**
     * Catches the four PLAYER_SERVICE_ actions of the filter built in onCreate; only an update
     * carries progress extras, each read as 0 when absent, and every action redraws the panel.
     */
    private final BroadcastReceiver mPlayerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Config.PLAYER_SERVICE_UPDATE.equals(intent.getAction())) {
                // Max goes first because a ProgressBar clamps progress to its current max: with an
                // old max of 100, a progress of 1000 would be kept as 100.
                mProgress.setMax(intent.getIntExtra(Config.CURRENT_TOTAL_DURATION, 0));
                mProgress.setProgress(intent.getIntExtra(Config.CURRENT_DURATION, 0));
                mProgress.setSecondaryProgress(intent.getIntExtra(Config.CURRENT_BUFFERING, 0));
            }
            refreshPanel();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mStatus = findViewById(R.id.songs_status);
        mPanel = findViewById(R.id.player_panel);
        mPanelSong = findViewById(R.id.player_song);
        mProgress = findViewById(R.id.player_progress);
        mPlayPause = findViewById(R.id.player_play_pause);
        mShuffle = findViewById(R.id.player_shuffle);

        mRequestQueue = Volley.newRequestQueue(this);
        // Decoded covers are looked up in BitmapCache by URL before Volley fetches them again.
        mImageLoader = new ImageLoader(mRequestQueue, new BitmapCache());
        // ArrayAdapter fills R.id.song_title by itself from toString; getView then overwrites it
        // with "song - artist" and sets the cover URL, so a recycled row shows the new song's text
        // and image.
        mAdapter = new ArrayAdapter<Song>(this, R.layout.song_row, R.id.song_title, mSongs) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                Song song = getItem(position);
                ((TextView) row.findViewById(R.id.song_title)).setText(song.getSong() + " - " + song.getArtist());
                ((NetworkImageView) row.findViewById(R.id.song_cover)).setImageUrl(song.getImage(), mImageLoader);
                return row;
            }
        };
        ListView list = findViewById(R.id.songs_list);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                play(position);
            }
        });

        mPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label is redrawn at once from PlayerService.isPlaying instead of waiting for
                // a broadcast.
                PlayerService.togglePlayPause();
                refreshPanel();
            }
        });
        mShuffle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the shared flag changes here; showSong sets the box back from it, and
                // setChecked fires this listener only on a real change, which writes the same
                // value again.
                Config.playerShufleActive = isChecked;
            }
        });

        IntentFilter filter = new IntentFilter(Config.PLAYER_SERVICE_UPDATE);
        filter.addAction(Config.PLAYER_SERVICE_FINISH);
        filter.addAction(Config.PLAYER_SERVICE_REFRESH_PLAY_PAUSE);
        filter.addAction(Config.PLAYER_SERVICE_REFRESH_REPRO);
        registerReceiver(mPlayerReceiver, filter);

        // loadSongs answers asynchronously, so showBigPlayer can open the panel before the rows
        // arrive.
        loadSongs();
        showBigPlayer(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent and not the one that created
        // the activity.
        setIntent(intent);
        showBigPlayer(intent);
    }

    @Override
    protected void onDestroy() {
        // Unregistering first keeps broadcasts away from the views of a destroyed screen; stopping
        // the queue then halts its dispatchers.
        unregisterReceiver(mPlayerReceiver);
        mRequestQueue.stop();
        super.onDestroy();
    }

    private void loadSongs() {
        mStatus.setText(R.string.songs_loading);
        // Volley delivers responses on the main thread, so both listeners touch the views and
        // mSongs directly.
        mRequestQueue.add(new JsonArrayRequest(Config.TOP_URL, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                try {
                    // The list is rebuilt from scratch. "album" and "duration" may be absent
                    // because they are read with optString, while a missing "id", "song",
                    // "artist", "image" or "mp3" throws JSONException and leaves the items added
                    // up to that point.
                    mSongs.clear();
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject item = response.getJSONObject(i);
                        mSongs.add(new Song(item.getString("id"), item.getString("song"), item.optString("album"),
                                item.getString("artist"), item.getString("image"), item.getString("mp3"),
                                item.optString("duration")));
                    }
                    mStatus.setVisibility(View.GONE);
                } catch (JSONException e) {
                    mStatus.setText(R.string.songs_error);
                }
                // Runs after both outcomes, so the rows always match mSongs.
                mAdapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP failure replaces the loading text and leaves mSongs as it was.
                mStatus.setText(R.string.songs_error);
            }
        }));
    }

    private void play(int position) {
        // The whole list goes as a Serializable extra with the tapped index; for example, a tap on
        // the second row sends mSongs and index 1.
        Config.serviceIntent = new Intent(this, PlayerService.class);
        Config.serviceIntent.putExtra(Config.PLAYER_LIST, mSongs);
        Config.serviceIntent.putExtra(Config.PLAYER_CURRENT_INDEX, position);
        startService(Config.serviceIntent);
        // The service takes the song over once it starts; until then the panel shows the tap.
        showSong(mSongs.get(position));
    }

    private void showBigPlayer(Intent intent) {
        // Only an intent with SHOWBIGPLAYER set to true opens the panel; a missing extra counts as
        // false.
        if (intent.getBooleanExtra(Config.SHOWBIGPLAYER, false)) {
            refreshPanel();
        }
    }

    /**
     * Shows the current song, Config.mCurrentData at Config.mCurrentPosition, or hides the panel
     * while there is none.
     */
    private void refreshPanel() {
        // For example, a position of -1, or of 3 with three songs, hides the panel.
        if (Config.mCurrentPosition < 0 || Config.mCurrentPosition >= Config.mCurrentData.size()) {
            mPanel.setVisibility(View.GONE);
            return;
        }
        showSong(Config.mCurrentData.get(Config.mCurrentPosition));
    }

    private void showSong(Song song) {
        mPanelSong.setText(song.getSong() + " - " + song.getArtist());
        // The label names the next action: Pause while playing, Play otherwise.
        mPlayPause.setText(PlayerService.isPlaying ? R.string.pause : R.string.play);
        mShuffle.setChecked(Config.playerShufleActive);
        mPanel.setVisibility(View.VISIBLE);
    }

    /**
     * The covers decoded for the rows; Volley keeps their files in its disk cache.
     */
    private static class BitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

        BitmapCache() {
            // Without an overridden sizeOf, LruCache counts entries, so this keeps at most
            // Config.TOTAL_SONGS covers and evicts the least recently used one.
            super(Config.TOTAL_SONGS);
        }

        @Override
        public Bitmap getBitmap(String url) {
            return get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            put(url, bitmap);
        }
    }
}
