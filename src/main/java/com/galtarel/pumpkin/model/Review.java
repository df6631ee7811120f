/*
 * Holds one review: a float rating, its text and a date-time string, all in public fields.
 */
package com.galtarel.pumpkin.model;

public class Review {

    public float rat;
    public String re;
    public String dateTime;

    public Review() {
    }

    public Review(float rating, String reviewText, String dateTime) {
        this.rat=rating;
        this.re=reviewText;
        this.dateTime=dateTime;
    }
}
