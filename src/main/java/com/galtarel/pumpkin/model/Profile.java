/*
 * Plain holder for a user's profile details keyed by uid, each value stored as a string.
 */
package com.galtarel.pumpkin.model;

public class Profile {
    private String uid;
    private String cont;
    private String dob;
    private String gen;

    public void setAge(String age) {
        this.age = age;
    }

    /**
     * Stored apart from dob and never derived from it here, so the two can disagree.
     */
    private String age;

    public String getAge() {
        return age;
    }

    public String getCont() {
        return cont;
    }

    public String getDob() {
        return dob;
    }

    public String getGen() {
        return gen;
    }

    public String getUid() {
        return uid;
    }

    public void setCont(String cont) {
        this.cont = cont;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public void setGen(String gen) {
        this.gen = gen;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public Profile(){

    }
    /**
     * Arguments come in the order uid, cont, gen, dob, age, which differs from the field order, so
     * callers must pass gen before dob.
     */
    public Profile(String uid,String cont,String gen,String dob,String age){
        this.uid=uid;
        this.cont=cont;
        this.gen=gen;
        this.age=age;
        this.dob=dob;
    }
}
