package com.samsung.srjo.redemption.model;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The signed-in account's profile, one shared instance filled by the account manager once the
 * profile is ready. The watch link sends it as JSON after setting the timestamp and the encrypted
 * user name built from it.
 */
public class UserProfile {

    private static UserProfile userProfile;

    private String fullName;
    private String loginId;
    // yyyyMMdd, as the account profile gives it
    private String birthDate;
    private String countryCode;
    private String timestamp;
    private String userName;

    public static synchronized UserProfile getUserInfo() {
        if (userProfile == null) {
            userProfile = new UserProfile();
        }
        return userProfile;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    /**
     * The birth date in the device's medium date format, e.g. "19800131" gives "Jan 31, 1980" in
     * English. A date that does not parse is returned as it is, and a missing one as "".
     */
    public String getReadableBirthDate() {
        if (birthDate == null) {
            return "";
        }
        try {
            return DateFormat.getDateInstance(DateFormat.MEDIUM)
                    .format(new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).parse(birthDate));
        } catch (ParseException e) {
            return birthDate;
        }
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
