package org.cyvadex.ios.nav.dev;

/**
 * Narzedzia do konwersji wartosci z/do dB. Jako
 * base value przyjmuje sie ratio 1 = 0dB.
 */
public class DecibelUtil {

    /**
     * Konwersja wartosci liniowej do wartosci w db
     *
     * @param val podstawa do przeliczenia
     * @return wartosc w postaci decybelowej
     */
    public static float toDecibels(float val) {
        return ((float) (Math.log(val) * 20f / Math.log(10.0)));
    }

    /**
     * Konwersja wartosci w decybelach do postaci liniowej
     *
     * @param db wartosc w decybelach
     * @return wartosc obliczona w postaci liniowej
     */
    public static float fromDecibels(float db) {
        return ((float) (Math.pow(10, db / 20f)));
    }

}
