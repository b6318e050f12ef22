package com.taiwanmobile.pt.adp.view;

import java.util.Date;

/** Stand-in for the Taiwan Mobile ad SDK: an ad request with its targeting. */
public class TWMAdRequest {
    public enum Gender { FEMALE, MALE, UNKNOWN }

    public enum ErrorCode { INTERNAL_ERROR, INVALID_REQUEST, NETWORK_ERROR, NO_FILL }

    private Date birthday;
    private Gender gender;

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public Gender getGender() {
        return gender;
    }
}
