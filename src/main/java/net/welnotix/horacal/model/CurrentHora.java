/*
 * Holds one named time span: a name, start and end as millisecond longs, and a color kept as a
 * string. Setters store values and getters return them unchanged; no method checks that start
 * precedes end or that the color parses.
 */
package net.welnotix.horacal.model;

public class CurrentHora {

    private String name;
    /**
     * Both times default to 0 until set, so an unfilled instance reports an empty span at 0.
     */
    private long startTimeInMillis;
    private long endTimeInMillis;
    private String color;

    public String getColor() {
        return this.color;
    }

    public long getEndTimeInMillis() {
        return this.endTimeInMillis;
    }

    public String getName() {
        return this.name;
    }

    public long getStartTimeInMillis() {
        return this.startTimeInMillis;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setEndTimeInMillis(long endTimeInMillis) {
        this.endTimeInMillis = endTimeInMillis;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStartTimeInMillis(long startTimeInMillis) {
        this.startTimeInMillis = startTimeInMillis;
    }

    @Override
    public String toString() {
        return "CurrentHora{" +
                "name='" + name + '\'' +
                ", startTimeInMillis=" + startTimeInMillis +
                ", endTimeInMillis=" + endTimeInMillis +
                ", color='" + color + '\'' +
                '}';
    }

}
