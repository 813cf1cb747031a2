/*
 * Manages a fixed set of numbered audio slots, each holding a Nokia tone Sound or an MMAPI Player
 * (MIDI kinds in midiPlayers, sampled audio in players). Callers fill a slot with loadMedia or
 * loadSound, then queue work with requestPlay or requestStopAll; those only set per-slot flags.
 * update, run once per frame from Timing.tick, carries the flags out by stopping, releasing,
 * reloading, setting volume and starting. init must run first, because it creates every array and
 * update checks playRequested for null before doing anything.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {
    /**
     * When false, releaseAll, isPlaying, requestPlay, requestStopAll and update return at once,
     * but loading and releasing still work.
     */
    public static boolean enabled = true;
    /**
     * Number of MIDI players loadMedia has prefetched; it only prefetches while this is below 1,
     * and releaseSlot decrements it for each MIDI player it closes.
     */
    private static int midiPrefetched = 0;
    /**
     * Same counter for sampled players (kinds 6, 7, 8), decremented by releaseSlot for each entry
     * in players it closes.
     */
    private static int mediaPrefetched = 0;
    private static int slotCount = 0;
    /**
     * Slot whose Player update last started, or -1; update uses its tone Sound to pause and resume
     * it around a gain change.
     */
    private static int playingSlot = 0;
    /**
     * PausableClock time of the last requestPlay call that passed the 300 ms throttle, even if it
     * was then refused for another reason.
     */
    private static long lastPlayTime = 0;
    /**
     * Loop counts from requestPlay; -1 is passed unchanged to Player.setLoopCount but turned into
     * 0 for Sound.play.
     */
    private static int[] loopCounts;
    /**
     * Pending-work flags: requestPlay and requestStopAll set them and update clears them when it
     * acts; volumeDirty is set by loadMedia.
     */
    private static boolean[] playRequested;
    private static boolean[] stopRequested;
    private static boolean[] volumeDirty;
    /**
     * Per-slot volume, default 5, scaled by update to volume*10 for VolumeControl and volume*15
     * for Sound gain.
     */
    private static int[] volumes;
    /**
     * Kind of each slot: 0 tone (.ott), 1 MIDI, 2 SP-MIDI, 6 WAV, 7 AMR, 8 MP3; 999 marks a slot
     * with no kind.
     */
    private static int[] mediaTypes;
    /**
     * Resource base names, kept so update can reload a released slot from its name.
     */
    private static String[] names;
    private static int playerCount = 0;
    private static Sound[] sounds;
    /**
     * A slot's Player lives in players for kinds 6 to 8 and in midiPlayers for kinds 1 and 2;
     * stopSlot and update prefer midiPlayers when both are set.
     */
    private static Player[] players;
    private static Player[] midiPlayers;

    /**
     * Sizes every per-slot array to slots and fills defaults: volume 5, one loop, kind 999,
     * nothing loaded or pending, no playing slot, both prefetch counters at zero.
     */
    public static final void init(int slots) {
        slotCount = slots;
        playRequested = new boolean[slotCount];
        stopRequested = new boolean[slotCount];
        volumeDirty = new boolean[slotCount];
        volumes = new int[slotCount];
        loopCounts = new int[slotCount];
        mediaTypes = new int[slotCount];
        playingSlot = -1;
        sounds = new Sound[slotCount];
        players = new Player[slotCount];
        midiPlayers = new Player[slotCount];
        midiPrefetched = mediaPrefetched = 0;
        names = new String[slotCount];

        for (int i = 0; i < slotCount; i++) {
            playRequested[i] = false;
            stopRequested[i] = false;
            volumeDirty[i] = false;
            volumes[i] = 5;
            loopCounts[i] = 1;
            mediaTypes[i] = 999;
            sounds[i] = null;
            players[i] = null;
            midiPlayers[i] = null;
        }
    }

    /**
     * Stops each slot whose Player is STARTED, plus any tone, in a first pass, then closes and
     * frees all slots in a second.
     */
    public static final void releaseAll() {
        if (!enabled) {
            return;
        }

        for (int i = 0; i < slotCount; i++)
            stopSlot(i, true);

        for (int i = 0; i < slotCount; i++)
            releaseSlot(i);
    }

    /**
     * Checks run in order: -2 if the slot already holds something, -3 if the slot is past the end,
     * -1 for a null name, -4 for any kind but 0. For kind 0 it reads exactly length bytes of
     * /name.ott into a tone Sound; a read failure leaves the slot empty with kind 0 and still
     * returns 0.
     */
    public static final int loadSound(int slot, String name, int type, int length) {
        if (slot < slotCount && isLoaded(slot)) {
            return -2;
        } else if (slot >= slotCount) {
            return -3;
        } else if (name == null) {
            return -1;
        } else {
            // Draws the loading spinner while block files are still pending.
            if (BlockFileReader.initPending)
                MainMenu.drawSpinner();

            mediaTypes[slot] = type;
            if (!name.equals(names[slot]))
                names[slot] = name;

            String resourcePath = "";
            if (type == 0) {
                InputStream stream = null;

                try {
                    // Because the resource is looked up through String's class, the leading slash
                    // makes the path absolute from the root of the application's resources.
                    stream = resourcePath.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".ott").toString());
                    byte[] data = new byte[length];
                    // readFully throws if the resource is shorter than length, and a missing
                    // resource gives a null stream; both land in the catch.
                    new DataInputStream(stream).readFully(data);
                    sounds[slot] = new Sound(data, Sound.FORMAT_TONE);
                    stream.close();
                } catch (Exception e) {
                    sounds[slot] = null;
                    mediaTypes[slot] = 999;
                    mediaTypes[slot] = 0;
                }

                return 0;
            } else {
                return -4;
            }
        }
    }

    /**
     * Same argument checks as loadSound and the same tone handling for kind 0. Other kinds build a
     * Player from /name plus the kind's extension, realize it and possibly prefetch it; length is
     * not used for them. Returns 0 on success and -1 when creation, realizing or prefetching
     * throws.
     */
    public static final int loadMedia(int slot, String name, int type, int length) {
        if (slot < slotCount && isLoaded(slot)) {
            return -2;
        } else if (slot >= slotCount) {
            return -3;
        } else if (name == null) {
            return -1;
        } else {
            if (BlockFileReader.initPending)
                MainMenu.drawSpinner();

            mediaTypes[slot] = type;
            if (!name.equals(names[slot]))
                names[slot] = name;

            String tmpString = "";
            if (type == 0) {
                InputStream stream = null;

                try {
                    stream = tmpString.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".ott").toString());
                    byte[] data = new byte[length];
                    new DataInputStream(stream).readFully(data);
                    sounds[slot] = new Sound(data, Sound.FORMAT_TONE);
                    stream.close();
                } catch (Exception e) {
                    sounds[slot] = null;
                    mediaTypes[slot] = 999;
                    mediaTypes[slot] = 0;
                }

                return 0;
            } else {
                Player player = null;

                try {
                    InputStream stream = null;

                    // Each branch tests a different kind, so at most one matches: 6 WAV, 7 AMR, 8
                    // MP3, and 2 and 1 both read a .mid file with different MIME types. An unknown
                    // kind leaves player null, so realize throws and the method returns -1.
                    if (type == 6) {
                        stream = tmpString.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".wav").toString());
                        players[slot] = Manager.createPlayer(stream, "audio/x-wav");
                        player = players[slot];
                    }

                    if (type == 7) {
                        stream = tmpString.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".amr").toString());
                        players[slot] = Manager.createPlayer(stream, "audio/amr");
                        player = players[slot];
                    }

                    if (type == 8) {
                        stream = tmpString.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".mp3").toString());
                        players[slot] = Manager.createPlayer(stream, "audio/mp3");
                        player = players[slot];
                    }

                    if (type == 2) {
                        stream = tmpString.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".mid").toString());
                        midiPlayers[slot] = Manager.createPlayer(stream, "audio/sp-midi");
                        player = midiPlayers[slot];
                    }

                    if (type == 1) {
                        stream = tmpString.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".mid").toString());
                        midiPlayers[slot] = Manager.createPlayer(stream, "audio/midi");
                        player = midiPlayers[slot];
                    }

                    // After realize the state is polled every 30 ms until it reads REALIZED, with
                    // no timeout.
                    player.realize();

                    // wait until the player reaches REALIZED
                    while (player.getState() != Player.REALIZED) {
                        Timing.sleep(30L);
                    }

                    playerCount++;
                    // Flags the slot so update applies its stored volume to the new player on its
                    // next pass.
                    volumeDirty[slot] = true;
                    boolean doPrefetch = false;
                    // Only the first player of each group is prefetched while its counter is below
                    // 1: the first MIDI load moves midiPrefetched from 0 to 1 and is prefetched, a
                    // second MIDI load stays REALIZED until start prefetches it.
                    if (type == 1 || type == 2) {
                        if (midiPrefetched < 1) {
                            player.prefetch();
                            midiPrefetched++;
                            doPrefetch = true;
                        }
                    } else if (type == 6 || type == 7 || type == 8) {
                        if (mediaPrefetched < 1) {
                            player.prefetch();
                            mediaPrefetched++;
                            doPrefetch = true;
                        }
                    } else {
                        return -2;
                    }

                    // wait until the player reaches PREFETCHED
                    if (doPrefetch) {
                        while (player.getState() != Player.PREFETCHED) {
                            Timing.sleep(30L);
                        }
                    }

                    return 0;
                } catch (Exception e) {
                    // If a player was created it is closed and the slot reset to kind 999 with an
                    // empty name, so isLoaded reports false.
                    if (player != null) {
                        player.close();
                        players[slot] = null;
                        midiPlayers[slot] = null;
                        mediaTypes[slot] = 999;
                        names[slot] = "";
                    }

                    return -1;
                }
            }
        }
    }

    /**
     * Each non-null player array entry decrements its group's prefetch counter; if both are set,
     * the MIDI player is the one closed. Closing is polled every 30 ms until CLOSED, then any tone
     * Sound is released.
     */
    public static final void releaseSlot(int slot) {
        Player player = null;
        if (players[slot] != null) {
            player = players[slot];
            mediaPrefetched--;
        }

        if (midiPlayers[slot] != null) {
            player = midiPlayers[slot];
            midiPrefetched--;
        }

        if (player != null) {
            player.close();

            while (player.getState() != Player.CLOSED) {
                Timing.sleep(30L);
            }

            // Clearing both entries makes isLoaded false, so update can reload the slot from names
            // on a later play request.
            midiPlayers[slot] = players[slot] = null;
            playerCount--;
        }

        if (sounds[slot] != null) {
            sounds[slot].release();
            sounds[slot] = null;
        }
    }

    /**
     * A slot counts as loaded if any of its three holders is non-null.
     */
    public static final boolean isLoaded(int slot) {
        if (players[slot] != null) {
            return true;
        } else if (midiPlayers[slot] != null) {
            return true;
        } else if (sounds[slot] != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A pending play request counts as playing when type is -1 or equals the slot's kind.
     * Otherwise it reads the real state of the holder that matches type; with -1 all three are
     * checked in order and a later non-null holder's result replaces an earlier one.
     */
    public static final boolean isPlaying(int slot, int type) {
        if (!enabled) {
            return false;
        } else {
            boolean playing = false;
            if ((type == mediaTypes[slot] || type == -1) && playRequested[slot]) {
                playing = true;
            } else {
                if (type == 0 || type == -1) {
                    if (sounds[slot] != null) {
                        playing = sounds[slot].getState() == 0;
                    }
                }

                if (type == 6 || type == 7 || type == 8 || type == -1) {
                    if (players[slot] != null) {
                        playing = players[slot].getState() == Player.STARTED;
                    }
                }

                if (type == 1 || type == 2 || type == -1) {
                    if (midiPlayers[slot] != null) {
                        playing = midiPlayers[slot].getState() == Player.STARTED;
                    }
                }
            }

            return playing;
        }
    }

    /**
     * Returns true without queueing when sound is disabled. A call less than 300 ms after the last
     * accepted one is refused: accepted at 1000, a call at 1200 gives 200 < 300 and fails, one at
     * 1300 passes and resets the time even if the next checks refuse it.
     */
    public static final boolean requestPlay(int slot, int loopCount) {
        if (!enabled) {
            return true;
        } else {
            long diff = PausableClock.now() - lastPlayTime;
            if (diff < 300L) {
                return false;
            } else {
                lastPlayTime = PausableClock.now();
                if (isPlaying(slot, -1)) {
                    return false;
                } else {
                    int counter = 0;
                    // For sampled kinds, counts slots whose own kind is pending or whose player is
                    // STARTED, and refuses a fourth.
                    if (mediaTypes[slot] == 6 || mediaTypes[slot] == 7 || mediaTypes[slot] == 8) {
                        for (int i = 0; i < slotCount; i++) {
                            if (isPlaying(i, mediaTypes[i]))
                                counter++;
                        }

                        if (counter >= 3) {
                            return false;
                        }
                    }

                    // Only queues the play; update starts it on its next pass.
                    playRequested[slot] = true;
                    loopCounts[slot] = loopCount;
                    return true;
                }
            }
        }
    }

    public static final void requestStopAll() {
        if (!enabled) {
            return;
        }

        for (int i = 0; i < slotCount; i++)
            stopRequested[i] = true;
    }

    /**
     * Stops any tone, then the slot's Player, rewinding it to time 0. With checkState true only a
     * STARTED player is touched; with false it is stopped regardless, and an IllegalStateException
     * or MediaException is swallowed.
     */
    private static void stopSlot(int slot, boolean checkState) {
        if (sounds[slot] != null) {
            sounds[slot].stop();
        }

        Player player = null;
        if (midiPlayers[slot] != null) {
            player = midiPlayers[slot];
        } else {
            player = players[slot];
        }

        try {
            if (player != null) {
                try {
                    if (checkState) {
                        if (player.getState() == Player.STARTED) {
                            player.stop();
                            player.setMediaTime(0L);
                        }
                    } else {
                        player.stop();
                        player.setMediaTime(0L);
                    }
                } catch (IllegalStateException e) {
                }
            }
        } catch (MediaException e) {
        }
    }

    /**
     * Walks the slots in index order; for each it handles a stop, makes a MIDI play exclusive,
     * reloads a released slot with a pending play, applies a pending volume, then starts a pending
     * play. An IllegalStateException anywhere abandons the remaining slots until the next call.
     */
    public static final void update() {
        if (enabled && playRequested != null) {
            try {
                for (int i = 0; i < slotCount; i++) {
                    if (stopRequested[i]) {
                        stopRequested[i] = false;
                        stopSlot(i, false);
                        // Non-tone slots are closed when stopped, so a later play reloads them
                        // from names further down.
                        if (mediaTypes[i] != 0)
                            releaseSlot(i);

                        if (playingSlot == i)
                            playingSlot = -1;
                    }

                    // A pending kind-1 play is exclusive: every other slot is stopped and loses
                    // its pending play. The loop below then waits in 5 ms steps until no other
                    // slot reports playing, with no timeout.
                    if (playRequested[i] && mediaTypes[i] == 1) {
                        for (int j = 0; j < slotCount; j++) {
                            if (j != i) {
                                stopSlot(j, false);
                                playRequested[j] = false;
                            }
                        }

                        // wait until every other slot has stopped
                        boolean wait = true;

                        while (wait) {
                            wait = false;

                            for (int j = 0; j < slotCount; j++) {
                                if (j != i && isPlaying(j, -1)) {
                                    wait = true;
                                }
                            }

                            Timing.sleep(5L);
                        }
                    }

                    // An empty slot with no pending play, or a tone slot, is skipped. Otherwise
                    // initPending is cleared around the reload so loadMedia draws no spinner in
                    // mid-frame, then restored.
                    if (!isLoaded(i)) {
                        if (mediaTypes[i] != 0 && playRequested[i]) {
                            boolean wantBlocks = BlockFileReader.initPending;
                            BlockFileReader.initPending = false;
                            // A length of 0 is harmless here, since loadMedia only reads length
                            // bytes for kind 0, which never reaches this call.
                            loadMedia(i, names[i], mediaTypes[i], 0);
                            BlockFileReader.initPending = wantBlocks;
                        } else {
                            continue;
                        }
                    }

                    Player player = null;
                    if (midiPlayers[i] != null) {
                        player = midiPlayers[i];
                    } else {
                        player = players[i];
                    }

                    // With the default volume 5 this sets VolumeControl level 50 and tone gain 75.
                    if (volumeDirty[i]) {
                        volumeDirty[i] = false;
                        if (player != null) {
                            try {
                                VolumeControl volume = (VolumeControl)player.getControl("VolumeControl");
                                if (volume != null) {
                                    volume.setLevel(volumes[i] * 10);
                                }
                            } catch (IllegalStateException e) {
                            }
                        }

                        // pause the currently playing tone while its gain is changed
                        boolean wasPlaying = false;
                        // A tone still playing in playingSlot is stopped while the gain changes,
                        // then played again from the start with its loop count.
                        if (playingSlot != -1 && sounds[playingSlot] != null && isPlaying(playingSlot, 0)) {
                            sounds[playingSlot].stop();
                            wasPlaying = true;
                        }

                        if (sounds[i] != null) {
                            sounds[i].setGain(volumes[i] * 15);
                        }

                        if (playingSlot != -1 && sounds[playingSlot] != null && wasPlaying) {
                            sounds[playingSlot].play(loopCounts[playingSlot] == -1 ? 0 : loopCounts[playingSlot]);
                        }
                    }

                    if (playRequested[i]) {
                        // The flag is cleared before starting, so a failed start is not retried on
                        // later frames.
                        playRequested[i] = false;

                        try {
                            if (sounds[i] != null) {
                                sounds[i].play(loopCounts[i] == -1 ? 0 : loopCounts[i]);
                            }
                        } catch (Exception e) {
                        }

                        try {
                            // A player that is already STARTED is left alone; playingSlot only
                            // changes when a player actually starts.
                            if (player != null && player.getState() != Player.STARTED) {
                                player.setLoopCount(loopCounts[i]);
                                player.start();
                                playingSlot = i;
                            }
                        } catch (MediaException e) {
                        }
                    }
                }
            } catch (IllegalStateException e) {
            }
        }
    }
}
