package model;

/**
 * One lyrics line with its times and its index among the lines that have text.
 */
public class Lyric {
    private String text;
    private int startTime;
    /**
     * A line with no timing keeps endTime at 0, as the plain lyrics in the tests show.
     */
    private int endTime;
    /**
     * As the tests show, a blank line keeps index 0 while the next line still gets index 2.
     */
    private int index;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
