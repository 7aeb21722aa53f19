import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Background music: one looping track at a time from /music/<track>.mid. A phone that cannot play
 * it stays silent and the game goes on.
 */
public final class MusicPlayer {
    private Player player;
    public boolean enabled;
    /** The track last asked for. */
    public int currentTrack = -1;
    /** Set to make play restart currentTrack even while it is playing. */
    public boolean needsReplay;

    /** Turns music the other way from on and returns the new setting. */
    public final boolean toggle(boolean on) {
        // The argument is the current setting, not the one wanted: toggle(true) turns music off.
        this.enabled = !on;
        return this.enabled;
    }

    public final String getLabel(boolean on) {
        return on ? "开" : "关";
    }

    public final void play(int track) {
        // The same track that is already playing is left running, so repeated calls do not restart
        // it.
        if (track == this.currentTrack && !this.needsReplay && this.isPlaying()) {
            return;
        }
        // Only one player exists at a time; the old one is closed before the next is created.
        this.stop();
        this.needsReplay = false;
        this.currentTrack = track;
        try {
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/music/" + track + ".mid"), "audio/midi");
            // A loop count of -1 repeats the track without end.
            this.player.setLoopCount(-1);
            this.player.start();
        } catch (Exception e) {
            // On failure player stays null, so isPlaying is false and the next play of this track
            // tries again.
            this.player = null;
        }
    }

    public final void start() {
        try {
            if (this.player != null) {
                this.player.start();
            }
        } catch (Exception e) {
        }
    }

    public final void stop() {
        if (this.player != null) {
            // A closed player cannot be restarted, so it is dropped.
            this.player.close();
            this.player = null;
        }
    }

    public final boolean isPlaying() {
        return this.player != null && this.player.getState() == Player.STARTED;
    }
}
