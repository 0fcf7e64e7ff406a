/*
 * Builds ExoPlayer instances that play a single progressive media file from a URL string,
 * buffering it but leaving it paused. The audio path reads through a default data source with a
 * fixed user-agent, while the video path uses an HTTP-only source with timeouts and a logging
 * error listener. Each call creates a new player that only the caller holds, so the caller must
 * release it.
 */
package com.sytelor.app.charsoogh.utils;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.sytelor.app.charsoogh.R;

public class ExoPlayerUtils {

    public ExoPlayer prepareExoPlayerFromURL(Context context, String strUrl) {
        Uri uri = Uri.parse(strUrl);
        ExoPlayer exoPlayer = new SimpleExoPlayer.Builder(context).setTrackSelector(new DefaultTrackSelector()).setLoadControl(new DefaultLoadControl()).build();
        // The user-agent is built from a fixed string here, whereas the video path uses the app
        // name; the null listener means no transfer events are reported.
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "ir.tejarat7.app.android"), null);
        ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // Progressive sources expect one container file, not an adaptive manifest, so HLS or DASH
        // URLs will not play through this path.
        MediaSource audioSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(uri);
        exoPlayer.prepare(audioSource);
        // Preparing starts buffering at once, and false keeps playback paused until the caller
        // sets it to true.
        exoPlayer.setPlayWhenReady(false);
        return exoPlayer;
    }

    public ExoPlayer prepareExoPlayerForVideoUrl(Context context, String strUrl) {
        Uri uri = Uri.parse(strUrl);
        // 1. استفاده از LoadControl استاندارد
        DefaultLoadControl loadControl = new DefaultLoadControl();

        // 2. ساخت TrackSelector
        DefaultTrackSelector trackSelector = new DefaultTrackSelector();

        // 3. ایجاد ExoPlayer
        ExoPlayer exoPlayer = new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).setLoadControl(loadControl).build();

        // 4. تنظیم منبع ویدیو
        // Plain HTTP(S) only, unlike the audio path's DefaultDataSourceFactory, so file, asset and
        // content URIs will not load here. Connect and read timeouts are 8000 ms each; true lets
        // redirects cross between http and https.
        DataSource.Factory dataSourceFactory =
                new DefaultHttpDataSourceFactory(Util.getUserAgent(context, context.getString(R.string.app_name)), null, 8000, 8000, true);

        // With no extractors factory given, the source factory falls back to its own default
        // extractors.
        MediaSource videoSource =
                new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(uri);

        // 5. اتصال منبع به پخش‌کننده
        exoPlayer.prepare(videoSource);
        exoPlayer.setPlayWhenReady(false);

        // Errors are only printed, with no retry, so after a failure the player stays idle until
        // it is prepared again.
        exoPlayer.addListener(new Player.EventListener() {
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                error.printStackTrace();
            }
        });

        return exoPlayer;
    }

}
