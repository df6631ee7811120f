package com.galtarel.pumpkin.model;

/**
 * A post, or an edit of one: caption, author (un, uid, prof), picture (purl, img), its id, time,
 * hearts and number of edits.
 */
public class EditPost {
    String cap;
    String un;
    String uid;
    String prof;
    String purl;
    String img;
    String postid;
    long dattime;
    public long hrts;
    long ecount;

    public String getcap() {
        return cap;
    }
    public String getun() {
        return un;
    }
    public String getuid() {
        return uid;
    }
    public String getprof() {
        return prof;
    }
    public String getpurl() {
        return purl;
    }
    public String getimg() {
        return img;
    }
    public String getpostid() {
        return postid;
    }
    public long getdattime() {
        return dattime;
    }
    public long getHrts() {
        return hrts;
    }
    public long getecount() {
        return ecount;
    }

    public void setcap(String cap) {
        this.cap = cap;
    }
    public void setun(String un) {
        this.un = un;
    }
    public void setuid(String uid) {
        this.uid = uid;
    }
    public void setprof(String prof) {
        this.prof = prof;
    }
    public void setpurl(String purl) {
        this.purl = purl;
    }
    public void setimg(String img) {
        this.img = img;
    }
    public void setpostid(String postid) {
        this.postid = postid;
    }
    public void setdattime(long dattime) {
        this.dattime = dattime;
    }
    public void setHrts(long hrts) {
        this.hrts = hrts;
    }
    public void setecount(long ecount) {
        this.ecount = ecount;
    }

    /**
     * No-arg constructor: strings stay null and the numbers 0.
     */
    public EditPost() {

    }

    /**
     * dattime is the negated time of posting (-System.currentTimeMillis()), so an ascending order
     * lists newest first.
     */
    public EditPost(String cap, String un, String uid, String prof, String purl, String img, String postid,
                    long dattime, long hrts, long ecount) {
        this.cap = cap;
        this.un = un;
        this.uid = uid;
        this.prof = prof;
        this.purl = purl;
        this.img = img;
        this.postid = postid;
        this.dattime = dattime;
        this.hrts = hrts;
        this.ecount = ecount;
    }
}
