package com.lorrario.hero;

/**
 * Data structure to exchange player information with social profiles.
 */
public class SocialUser {
    /**
     * Plain holder with no validation. Unset strings stay null and gender stays 0.
     */
    public String id;
    public String firstName;
    public String lastName;
    public String birthdate;
    public int gender;
    public String city;
    public String country;
    public String imageUrl;
    public boolean hasMobile;
    public boolean appUser;
}
