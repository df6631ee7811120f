/*
 * Holds one chat message with its sender's nickname, uid, name, email, profile value and read
 * marker. Each argument-taking constructor stamps times with the negated current epoch
 * milliseconds, so newer messages get smaller values and an ascending sort on times puts the
 * newest first.
 */
package com.galtarel.pumpkin.model;

public class Message {
    public String distext;
    public String nn;
    String uid;
    String read;
    public String prof;

    public String getDistext() {
        return distext;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }
    public String getNn() {
        return nn;
    }
    public String getRead() {
        return read;
    }
    /**
     * Negated creation time in milliseconds, or 0 if built with the empty constructor and never
     * set.
     */
    public long getTimes() {
        return times;
    }
    public String getUid() {
        return uid;
    }
    public String getprof() {
        return prof;
    }
    public void setDistext(String distext) {

        this.distext = distext;
    }

    public void setEmail(String email) {
        this.email = email;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setNn(String nickname) {
        this.nn = nickname;
    }
    public void setRead(String read) {
        this.read = read;
    }

    public void setTimes(long times) {
        this.times = times;
    }
    public void setUid(String uid) {
        this.uid = uid;
    }
    public void setprof(String prof) {
        this.prof = prof;
    }
    String name;
    String email;
    long times;
    /**
     * Leaves every string field null and times at 0; values are then filled through the setters.
     */
    public Message(){

    }
    /**
     * Leaves email and read null.
     */
    public Message(String distext,String nickname,String uid,String name,String prof){
        this.distext=distext;
        this.nn=nickname;
        this.uid=uid;
        this.prof=prof;
        this.name=name;
        // Example: created at 1000 ms gives -1000, while one created at 2000 ms gives -2000 and
        // sorts ahead of it.
        this.times=-1*System.currentTimeMillis();
    }
    /**
     * Same as the five-argument form plus email; read stays null.
     */
    public Message(String distext,String nickname,String uid,String name,String email,String prof){
        this.distext=distext;
        this.nn=nickname;
        this.uid=uid;
        this.name=name;
        this.email=email;
        this.prof=prof;
        this.times=-1*System.currentTimeMillis();
    }
    /**
     * Only constructor that sets read.
     */
    public Message(String distext,String nickname,String uid,String name,String email,String prof,String read){
        this.distext=distext;
        this.nn=nickname;
        this.uid=uid;
        this.name=name;
        this.email=email;
        this.prof=prof;
        this.times=-1*System.currentTimeMillis();
        this.read=read;
    }
}
