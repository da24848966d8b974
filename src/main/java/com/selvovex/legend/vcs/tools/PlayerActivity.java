/*
 * Streams the tutorial video whose address is held in Constants into the layout's VideoView, with
 * a MediaController for play, pause and seeking, and starts playback as soon as the activity is
 * created.
 */
package com.selvovex.legend.vcs.tools;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.selvovex.legend.R;
import com.selvovex.legend.utils.Constants;

public class PlayerActivity extends AppCompatActivity
{
    private VideoView videoView;
    MediaController mediaController;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        // videoView must be found before initComponents runs, because playVideo uses it straight
        // away.
        videoView = findViewById(R.id.videoView);
        initComponents();
    }

    private void initComponents()
    {
        mediaController = new MediaController(this);
        playVideo();
    }

    void playVideo()
    {
        Uri videoUri = Uri.parse(Constants.tutorialVideoURL);
        videoView.setVideoURI(videoUri);
        videoView.setMediaController(mediaController);
        mediaController.setAnchorView(videoView);
        videoView.start();
    }
}
