/*
 * Bundles one CurrentHora and one NextHora into a single value. Both start null and stay so until
 * set; toString then prints "null" for a missing part and nests the other's own toString.
 */
package net.welnotix.horacal.model;

public class Hora {

    private CurrentHora currentHora;
    private NextHora nextHora;

    public CurrentHora getCurrentHora() {
        return currentHora;
    }

    public NextHora getNextHora() {
        return nextHora;
    }

    public void setCurrentHora(CurrentHora currentHora) {
        this.currentHora = currentHora;
    }

    public void setNextHora(NextHora nextHora) {
        this.nextHora = nextHora;
    }

    @Override
    public String toString() {
        return "Hora{" +
                "currentHora=" + currentHora +
                ", nextHora=" + nextHora +
                '}';
    }

}
