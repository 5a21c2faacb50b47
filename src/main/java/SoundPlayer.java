/*
 * Plays MIDI music on its own thread, which polls three volatile request flags set by the static
 * request methods, so callers never wait on the media API. At startup the thread loads up to six
 * bundled MIDI resources into memory streams. Playing a track closes the previous player, builds a
 * new one from the rewound stream and starts it. A stop request halts every player without closing
 * it, so asking for the same track again restarts the existing player.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer implements Runnable {

    public static boolean looping = false;
    public static boolean muted = false;
    public static volatile boolean stopRequested = false;
    public static volatile boolean playRequested = false;
    public static volatile boolean sfxRequested = false;
    /**
     * One index serves both kinds of request, so the thread uses the value written last.
     */
    public static int requestedIndex = 0;

    /**
     * -1 until the first track is created; after that, the players slot that holds the open
     * player.
     */
    private static int currentIndex = -1;

    public boolean finished = false;

    public static Player[] players = new Player[6];
    public static boolean introPlayed = false;

    public static ByteArrayInputStream[] midiStreams = new ByteArrayInputStream[6];


    public SoundPlayer() {

        new Thread(this).start();

    }

    /**
     * Checks run in the order stop, play, sound, so a stop and a play set together halt the old
     * music before the new track starts.
     */
    public void run() {

        loadMidiStreams();

        while (!finished) {

            if (stopRequested) {

                stopRequested = false;
                stopAllPlayers();

            }

            if (playRequested) {

                playRequested = false;
                playMusic(requestedIndex);

            }

            if (sfxRequested) {

                sfxRequested = false;
                preloadSound(requestedIndex);

            }

        }

    }


    public static void requestMusic(int index) {

        requestedIndex = index;
        playRequested = true;

    }

    public static void requestStop() {

        stopRequested = true;

    }

    public static void preloadMusic(int index) {

    }

    public static void requestSound(int index) {

        requestedIndex = index;
        sfxRequested = true;

    }


    public static void loadMidiStreams() {

        InputStream[] streams = new InputStream[6];

        int i;
        for (i = 0; i < 6; ++i) {
            try {
                // Resources are looked up by absolute path, /0.mid through /5.mid.
                streams[i] = "".getClass().getResourceAsStream("/" + i + ".mid");
                // Reads each resource into a 2500-byte buffer until its end or the buffer is full;
                // a missing file or an exception leaves that slot null and logs the error.
                byte[] buffer = new byte[2500];
                int length = 0;
                int n;
                while (length < buffer.length && (n = streams[i].read(buffer, length, buffer.length - length)) > 0) {
                    length += n;
                }
                byte[] data = new byte[length];
                System.arraycopy(buffer, 0, data, 0, length);
                midiStreams[i] = new ByteArrayInputStream(data);
                buffer = null;
                data = null;
                System.gc();
            } catch (Exception e) {
                System.out.println(e);
            } finally {
                try {
                    if (streams[i] != null) {
                        streams[i].close();
                        streams[i] = null;
                    }
                } catch (Exception e) {
                    System.out.println(e);
                }
            }
        }
    }


    public static void playMusic(int index) {

        System.out.println("midIndex=" + index);

        // Nothing happens when sound is disabled or the index lies outside 0 to 5.
        if (!GameCanvas.soundEnabled) {

            return;

        } else if (index >= 0 && index <= 5) {

            // After track 0 has played once, it restarts only when GameCanvas.hideNotify set
            // resumeSound, and each request that passes this check clears that flag.
            if (index == 0 && introPlayed && !GameCanvas.resumeSound) {

                return;

            } else {

                GameCanvas.resumeSound = false;

                try {

                    // Closing the previous player before creating the new one keeps a single open
                    // player across track changes.
                    if (currentIndex != index) {

                        if (currentIndex != -1) {

                            players[currentIndex].close();
                            players[currentIndex] = null;

                        }

                        // With no mark set, reset rewinds the stream to byte 0, so a track can be
                        // rebuilt from the same data.
                        midiStreams[index].reset();
                        players[index] = Manager.createPlayer(midiStreams[index], "audio/midi");
                        players[index].realize();
                        VolumeControl volControl = (VolumeControl) players[index].getControl("VolumeControl");
                        volControl.setLevel(100);
                        players[index].realize();
                        currentIndex = index;

                    } else if (players[index].getState() == 400) {

                        return;

                    }

                    players[index].prefetch();
                    players[index].start();

                } catch (Exception e) {

                    System.out.println("blablabla" + e);

                }

                if (index == 0) {

                    introPlayed = true;
                    return;

                } else {

                    return;

                }
            }
        }
    }

    /**
     * A failure on one player is printed, and the loop goes on to the rest.
     */
    public static void stopAllPlayers() {

        System.out.println("soundstop");
        int i = 0;

        while (i < 6) {

            if (players[i] != null) {

                try {

                    players[i].stop();

                } catch (Exception e) {

                    System.out.println("bla");

                }

            }

            ++i;

        }

    }


    public static void preloadSound(int index) {



    }

}
