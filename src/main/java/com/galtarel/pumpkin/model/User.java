/*
 * Holds a user's name, email, profile value, uid, friend count and status in public fields with
 * matching accessors. Each constructor fills a different subset; any string not passed stays null
 * and frnds stays 0.
 */
package com.galtarel.pumpkin.model;

public class User {
    public String name;

    /**
     * Friend count; 0 unless set through the friend-count constructor or setFrnds.
     */
    public int frnds;
    public String uid;
    public String prof;
    public String email;

    public String status;
    public int getFrnds() {
        return frnds;
    }
    public String getStatus() {
        return status;
    }
    public String getUid() {
        return uid;
    }
    public String getemail() {
        return email;
    }
    public String getname() {
        return name;
    }
    public String getprof() {
        return prof;
    }

    public void setFrnds(int frnds) {
        this.frnds = frnds;
    }
    public void setStatus(String status) {
        this.status = status;
    }
    public void setUid(String uid) {
        this.uid = uid;
    }
    public void setemail(String email) {
        this.email = email;
    }
    public void setname(String name) {
        this.name = name;
    }
    public void setprof(String prof) {
        this.prof = prof;
    }

    public User(){

    }
    /**
     * Only constructor that sets frnds; status stays null.
     */
    public User(String name,String email,int frnds,String uid,String prof){
        this.name=name;
        this.email=email;
        this.frnds=frnds;
        this.prof=prof;
        this.uid=uid;
    }
    /**
     * Leaves frnds at 0 and status null.
     */
    public User(String name,String email,String prof,String uid){
        this.name=name;
        this.email=email;
        this.prof=prof;
        this.uid=uid;
    }
    /**
     * Argument order here is name, email, prof, uid, unlike name, email, frnds, uid, prof in the
     * friend-count form.
     */
    public User(String name,String email,String prof,String uid,String status){
        this.name=name;
        this.email=email;
        this.prof=prof;
        this.uid=uid;
        this.status=status;
    }
}
