package com.beldetix.hero;

/**
 * Plain data holder. Unset fields stay null, false or 0.
 */
public class SocialUser 
{
	public String id;         // user id for the social network
	public boolean appUser;   // Has the user linked their account to the game
	public String firstName;  // First name
	public String lastName;   // Last name
	public boolean hasMobile; // Does the user have a mobile number
	public String country;    // Country name
	public String city;       // City name
	public int gender;
	public String birthdate;
	public String imageUrl;      // Profile image URL
}
