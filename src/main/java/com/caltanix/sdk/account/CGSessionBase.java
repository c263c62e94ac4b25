/*
 * Holds the login data common to the session classes, plus run-time state that is not serialized.
 * Subclasses supply save and toJsonString. clear resets every field, persisted or transient, and
 * returns the state to Closed. Persisted fields change only through the setters. accountType can
 * only be set by subclasses and package classes, since its setter is protected.
 */
package com.caltanix.sdk.account;

import java.io.Serializable;

/**
 * Fields shared by the session classes. They live in this Serializable superclass, so a session
 * written by this code keeps them, while a stream of the old CGSession layout (fields in
 * CGSession itself) reads back with every field empty.
 */
public abstract class CGSessionBase implements Serializable {
    /**
     * Fixed so that streams written with this layout stay readable; changing it makes previously
     * saved sessions fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 5230917461024578103L;

    /**
     * isActive is true only for Active, so an Opened or Closed session does not count as active.
     */
    public enum State {
        Closed,
        Opened,
        Active
    }

    private String fpid;
    private String sessionKey;
    private String email;
    private String mobile;
    private String csc;
    private CGAccountType accountType;
    private String snsPlatform;
    private String snsId;
    private String snsName;
    private String snsAccessToken;
    /**
     * Zero means not set, which is the value clear leaves; this class does not fix its unit.
     */
    private long expireOn;

    // Run-time state, set again from the fields when a session is restored.
    private transient boolean fromCache = false;
    /**
     * Deserialization does not run this initializer, so a restored session has state null and
     * fromCache false until they are set again. getState then returns null and isActive returns
     * false.
     */
    private transient State state = State.Closed;

    protected abstract void save();

    public abstract String toJsonString();

    /**
     * Also resets the transient fields, so a cleared session looks like a fresh one: Closed and
     * not from cache.
     */
    protected void clear() {
        fpid = null;
        sessionKey = null;
        email = null;
        mobile = null;
        csc = null;
        accountType = null;
        snsPlatform = null;
        snsId = null;
        snsName = null;
        snsAccessToken = null;
        expireOn = 0;
        fromCache = false;
        state = State.Closed;
    }

    public boolean isActive() {
        return state == State.Active;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public boolean isFromCache() {
        return fromCache;
    }

    public void setFromCache(boolean fromCache) {
        this.fromCache = fromCache;
    }

    public String getFpid() {
        return fpid;
    }

    public void setFpid(String fpid) {
        this.fpid = fpid;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getCsc() {
        return csc;
    }

    public void setCsc(String csc) {
        this.csc = csc;
    }

    public CGAccountType getAccountType() {
        return accountType;
    }

    /**
     * Protected, so only subclasses and classes in this package choose the account type.
     */
    protected void setAccountType(CGAccountType accountType) {
        this.accountType = accountType;
    }

    public String getSnsPlatform() {
        return snsPlatform;
    }

    public void setSnsPlatform(String snsPlatform) {
        this.snsPlatform = snsPlatform;
    }

    public String getSnsId() {
        return snsId;
    }

    public void setSnsId(String snsId) {
        this.snsId = snsId;
    }

    public String getSnsName() {
        return snsName;
    }

    public void setSnsName(String snsName) {
        this.snsName = snsName;
    }

    public String getSnsAccessToken() {
        return snsAccessToken;
    }

    public void setSnsAccessToken(String snsAccessToken) {
        this.snsAccessToken = snsAccessToken;
    }

    public long getExpireOn() {
        return expireOn;
    }

    public void setExpireOn(long expireOn) {
        this.expireOn = expireOn;
    }
}
