/*
 * A mutable playlist entry: its source, title, display text, play and repeat flags and two lyric
 * lists are set from outside after construction. Its natural order uses only position, so sorting
 * a list of Audio arranges it by playlist position, whatever the other fields hold.
 */
package model;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * One playlist item; sorts by its position in the playlist.
 */
public class Audio implements Comparable<Audio> {
    private int id;
    private int position;
    private String file;
    private Uri uri;
    private String title;
    private String image;
    private String info;
    private boolean playing;
    private boolean repeat;
    /**
     * Both lyric lists are created with the object and never replaced; the getters hand out these
     * same lists, so whatever a caller adds to them changes this Audio.
     */
    private final List<Lyric> lyrics = new ArrayList<>();
    private final List<Lyric> lyricsTranslate = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public List<Lyric> getLyrics() {
        return lyrics;
    }

    public void addLyric(Lyric lyric) {
        lyrics.add(lyric);
    }

    public List<Lyric> getLyricsTranslate() {
        return lyricsTranslate;
    }

    public void addLyricTranslate(Lyric lyric) {
        lyricsTranslate.add(lyric);
    }

    @Override
    public int compareTo(Audio other) {
        // Integer.compare cannot overflow the way subtraction can: positions 2 and 5 give a
        // negative result, and equal positions give 0. With equal positions, a stable sort such as
        // List.sort keeps the items in their existing order.
        return Integer.compare(position, other.position);
    }
}
