/*
 * Robolectric tests for ExoPlayerUtils that prepare players from file and HTTP URLs, then step the
 * main looper until each player reaches an expected state. Each test checks that the player stays
 * paused, and where it is ready, inspects the first track's format. A throwaway local HTTP server
 * supplies the video over HTTP. The error test captures System.err to see what the code logs.
 */
package com.sytelor.app.charsoogh.utils;

import static com.google.android.exoplayer2.Player.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.HttpDataSource.InvalidResponseCodeException;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExoPlayerUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ExoPlayerUtils utils = new ExoPlayerUtils();

    /**
     * Polls at most 300 times: each pass advances the main looper by 100 ms of virtual time and
     * sleeps 10 ms of real time so loader threads can progress. It returns the format of the first
     * track group's first track only for STATE_READY, otherwise null.
     */
    private static Format settle(ExoPlayer player, int state) throws Exception {
        for (int i = 0; i < 300 && player.getPlaybackState() != state; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertEquals(state, player.getPlaybackState());
        assertFalse(player.getPlayWhenReady());
        return state == STATE_READY ? player.getCurrentTrackGroups().get(0).getFormat(0) : null;
    }

    /** Serves clip.mp4 on 127.0.0.1; other paths answer 404. */
    private String serve(String path) throws Exception {
        byte[] mp4 = Files.readAllBytes(Paths.get(getClass().getResource("/clip.mp4").toURI()));
        // Port 0 lets the system pick a free port, which is read back for the returned URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path is registered, so any other path, such as /missing.mp4, gets the server's
        // default 404.
        server.createContext("/clip.mp4", exchange -> {
            exchange.sendResponseHeaders(200, mp4.length);
            exchange.getResponseBody().write(mp4);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void preparesPausedAudioFromFileUrl() throws Exception {
        // A resource URL is a file: URL, so no server is needed for the audio case.
        Format format = settle(utils.prepareExoPlayerFromURL(context, getClass().getResource("/tone.wav").toString()), STATE_READY);
        assertEquals(8000, format.sampleRate);
        assertEquals(1, format.channelCount);
    }

    @Test
    public void preparesPausedVideoFromHttpUrl() throws Exception {
        Format format = settle(utils.prepareExoPlayerForVideoUrl(context, serve("/clip.mp4")), STATE_READY);
        assertEquals(64, format.width);
        assertEquals(48, format.height);
    }

    @Test
    public void videoErrorsAreLoggedAndOnlyHttpLoads() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush makes logged text visible in the buffer without an explicit flush.
        System.setErr(new PrintStream(log, true));
        ExoPlayer player = utils.prepareExoPlayerForVideoUrl(context, serve("/missing.mp4"));
        settle(player, STATE_IDLE);
        assertEquals(404, ((InvalidResponseCodeException) player.getPlayerError().getSourceException()).responseCode);
        // Standard error is restored before the log is checked.
        System.setErr(err);
        assertTrue(log.toString().contains("InvalidResponseCodeException"));

        player = utils.prepareExoPlayerForVideoUrl(context, getClass().getResource("/clip.mp4").toString());
        settle(player, STATE_IDLE);
        // Zero track groups shows the file URL produced no loaded media on the video path.
        assertEquals(0, player.getCurrentTrackGroups().length);
    }
}
