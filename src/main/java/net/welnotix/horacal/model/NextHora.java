/*
 * Same shape as CurrentHora: a name, start and end times as millisecond longs, and a color string,
 * each stored and returned unchanged. Being a separate type, it cannot be passed where a
 * CurrentHora is expected, even though the fields match.
 */
package net.welnotix.horacal.model;

public class NextHora {

    private String name;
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
        // Prints the fields under the NextHora label, so log output tells it apart from a
        // CurrentHora with equal values.
        return "NextHora{" +
                "name='" + name + '\'' +
                ", startTimeInMillis=" + startTimeInMillis +
                ", endTimeInMillis=" + endTimeInMillis +
                ", color='" + color + '\'' +
                '}';
    }

}
