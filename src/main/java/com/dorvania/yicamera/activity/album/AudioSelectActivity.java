/*
 * Builds two parallel lists from one media-store query: the AudioInfo records and the labels the
 * ListView shows. The tapped position selects the record that is returned as the activity result
 * before the screen closes.
 */
package com.dorvania.yicamera.activity.album;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.bean.AudioInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a music file of the phone for a video's background track. Lists the playable (mp3 or aac)
 * tracks of the media store and returns the tapped one as the AudioInfo extra "extra": fileName
 * holds the file path and path the name shown.
 */
public class AudioSelectActivity extends SimpleBarRootActivity implements AdapterView.OnItemClickListener {
    private final List<AudioInfo> audios = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_select);
        setTitle(R.string.audio_select_title);
        List<String> names = new ArrayList<>();
        // The query sorts by DATE_ADDED, newest first, and has no selection, so every audio entry
        // of external storage is read.
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.SIZE,
                        MediaStore.Audio.Media.DATE_ADDED}, null, null, MediaStore.Audio.Media.DATE_ADDED + " desc");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                AudioInfo audio = new AudioInfo();
                audio.fileName = cursor.getString(0);
                audio.path = cursor.getString(1);
                audio.size = cursor.getLong(2);
                // DATE_ADDED is in seconds, and multiplying by 1000 gives milliseconds.
                audio.timestamp = cursor.getLong(3) * 1000;
                // An unplayable row is skipped in both lists at once, so an index into names is
                // the same index into audios.
                if (audio.isPlayable()) {
                    audios.add(audio);
                    names.add(audio.path);
                }
            }
            // A null cursor leaves both lists empty, and the empty view below is shown instead.
            cursor.close();
        }
        ListView listView = findView(R.id.audioList);
        listView.setEmptyView(findView(R.id.audioEmptyText));
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent data = new Intent();
        // position indexes audios directly, which holds because the adapter was built from names
        // in the same order.
        data.putExtra("extra", audios.get(position));
        setResult(RESULT_OK, data);
        finish();
    }
}
