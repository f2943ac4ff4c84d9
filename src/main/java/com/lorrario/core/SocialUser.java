/*
 * Plain mutable record of a user's profile: names, location, gender code, birthdate, image link
 * and two flags.
 */
package com.lorrario.core;

public class SocialUser {
	public String id;
	public String firstName;
	public String lastName;
	public String city;
	public String country;
	public int gender;
	public String birthdate;
	public boolean hasMobile;
	public boolean appUser;
	public String imageUrl;
}
