/*
 * Computes sunrise or sunset as an hour of the day. The chain runs from the date's day number
 * through the sun's mean anomaly, true longitude, right ascension and declination to the local
 * hour angle. The rising flag is the only state shared across calls. sunriseTime and sunsetTime
 * set it, and approximateTime and computeHourAngle read it, so getSunrise and getSunset can be
 * called in either order on one instance. Results are hours in the range 0 to 24, shifted by the
 * caller's offset.
 */
package net.welnotix.horacal.util;

/**
 * Approximate sunrise and sunset hours for a date and position.
 */
public class SunTimeCalculator {
    private int year;
    private int month;
    private int day;

    private double latitude;
    private double longitude;

    private boolean rising;

    public SunTimeCalculator(int year, int month, int day, double latitude, double longitude) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.latitude = latitude;
        this.longitude = longitude;
        this.rising = true;
    }

    /**
     * Converts local mean time to UTC by subtracting the longitude in hours. For example, 10.2 at
     * longitude 30° (2 h) gives 8.2.
     */
    private double computeSunTime() {
        double lngHour = degreesToHours(longitude);
        double hourAngle = computeHourAngle();
        double utcHour = hourAngle - lngHour;
        return normalizeHours(utcHour);
    }

    private double acosDegrees(double x) {
        return (180 / Math.PI ) * Math.acos(x);
    }

    private double approximateTime() {
        double dayNum = dayNumber();

        double lngHour = degreesToHours(longitude);
        double target = 6;

        if (rising) {
            target = 6;
        } else {
            target = 18;
        }

        // The estimate is a fractional day number: the target local hour, 6 for rising or 18 for
        // setting, is moved to UTC by the longitude and divided into days.
        double time = dayNum + ((target - lngHour) / 24);

        return time;
    }

    private double asinDegrees(double x) {
        return (180 / Math.PI) * Math.asin(x);
    }

    private double atanDegrees(double x) {
        return (180 / Math.PI) * Math.atan(x);
    }

    private double cosDegrees(double x) {
        return Math.cos(Math.PI * x / 180);
    }

    private double sunCosDeclination() {
        // sunSinDeclination returns the sine of the declination, and this turns it into the cosine.
        double arcSinValue = asinDegrees(sunSinDeclination());
        return cosDegrees(arcSinValue);
    }

    /**
     * Gives the day of the year. For 1 March of a non-leap year such as 2023, N1 = 91, N2 = 1 and
     * N3 = 2, so 91 - 2 + 1 - 30 = 60.
     */
    private double dayNumber() {
        double N1 = Math.floor(275 * this.month / 9);
        double N2 = Math.floor((this.month + 9) / 12);
        // N3 is 1 in a year divisible by 4 and 2 otherwise, so from March on a leap year counts
        // one day more: 1 March 2024 gives 61.
        double N3 = (1 + Math.floor((this.year - 4 * Math.floor(this.year / 4) + 2) / 3));

        return (N1 - (N2 * N3) + this.day - 30);
    }

    private double degreesToHours(double x) {
        return x / 15.0;
    }

    /**
     * Wraps values from -24 upward into 0 to 24, so -1 gives 23 and 25 gives 1.
     */
    private double normalizeHours(double hour) {
        return (hour + 24) % 24;
    }

    private double computeHourAngle() {
        double cosHourAngle = (cosDegrees(90) - (sunSinDeclination() * sinDegrees(latitude)))
                / (sunCosDeclination() * cosDegrees(latitude));

        // Outside [-1, 1] no arc cosine exists, so fixed values take the place of the hour angle.
        if (cosHourAngle > 1) {
            return 2;
        } else if (cosHourAngle  < -1) {
            return -2;
        } else {
            double arcCosDegrees = 0;

            if (rising) {
                // For rising, 360 minus the arc cosine is used; for setting, the arc cosine
                // itself.
                arcCosDegrees = 360 - acosDegrees(cosHourAngle);
            } else {
                arcCosDegrees = acosDegrees(cosHourAngle);
            }

            double hour = arcCosDegrees / 15;

            return (hour + sunRightAscension()) - (0.06571 * approximateTime()) - 6.622;
        }
    }

    private double sunMeanAnomaly() {
        return ((0.9856 * approximateTime()) - 3.289);
    }

    private double sunRightAscension() {
        double l = sunTrueLongitude();
        double ra = atanDegrees((0.91764 * tanDegrees(l))) % 360;
        // Moves the arc tangent into the true longitude's quadrant. For L = 100°, atan gives about
        // -79.1° and the quadrants are 90 and -90, so RA becomes about 100.9°, or 6.73 h.
        double lQuadrant  = Math.floor((l / 90)) * 90;
        double raQuadrant = Math.floor(ra / 90) * 90;

        return ((ra + (lQuadrant - raQuadrant)) / 15);
    }

    private double sinDegrees(double x) {
        return Math.sin(Math.PI * x / 180);
    }

    private double sunSinDeclination() {
        return 0.39782 * sinDegrees(sunTrueLongitude());
    }

    private double sunriseTime() {
        this.rising = true;
        return computeSunTime();
    }

    private double sunsetTime() {
        this.rising = false;
        return computeSunTime();
    }

    private double tanDegrees(double x) {
        return Math.tan(Math.PI * x / 180);
    }

    private double sunTrueLongitude() {
        double m = sunMeanAnomaly();
        return (m + 1.916 * sinDegrees(m) + 0.02 * sinDegrees(2 * m) + 282.634) % 360;
    }

    /**
     * localOffset is in hours. For example, a UTC sunrise of 0.5 with an offset of 5.5 gives 6.0.
     */
    public double getSunrise(double localOffset) {
        return normalizeHours(localOffset + sunriseTime());
    }

    public double getSunset(double localOffset) {
        return normalizeHours(localOffset + sunsetTime());
    }
}
