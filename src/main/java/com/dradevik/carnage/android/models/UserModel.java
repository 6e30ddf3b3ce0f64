/*
 * Reads a user's names, screen name, avatar and id from JSON, accepting either a wrapper holding
 * an "account" or "user" object or the user object itself. Identity rests on the id: equals and
 * hashCode use it alone, and toString prints the five values on separate lines.
 */
package com.dradevik.carnage.android.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserModel implements Serializable
{
    private String first_name;
	private String last_name;
	private String screen_name;
	private String avatar;
	private String id;
	
    public String jsonSource;
    
	public UserModel(JSONObject jsonObject) 
	{
		try
        {
		    this.jsonSource = jsonObject.toString();
            
		    // An "account" object wins over "user"; with neither, fields are read from the top
		    // level. For example {"user":{"id":"7"}} gives id "7".
		    JSONObject jsonAccount = null;
            if (jsonObject.has("account")) jsonAccount = jsonObject.getJSONObject("account");
            if (jsonAccount == null && jsonObject.has("user")) jsonAccount = jsonObject.getJSONObject("user");
            
            if (jsonAccount == null) jsonAccount = jsonObject;
            if (jsonAccount.has("first_name")) this.first_name = jsonAccount.getString("first_name");
            if (jsonAccount.has("last_name")) this.last_name = jsonAccount.getString("last_name");
            if (jsonAccount.has("screen_name")) this.screen_name = jsonAccount.getString("screen_name");
            if (jsonAccount.has("avatar")) this.avatar = jsonAccount.getString("avatar");
            if (jsonAccount.has("id")) this.id = jsonAccount.getString("id");
        }
        catch (JSONException e)
        {
            // A value of the wrong type stops parsing here, leaving that field and the later ones
            // null; only JSONException is caught, so a null argument throws from the constructor.
            e.printStackTrace();
        }
	}

	public String getFirstName()
	{
		return this.first_name;
	}

	public String getLastName()
	{
		return this.last_name;
	}

	public String getScreenName()
	{
		return this.screen_name;
	}

	public String getAvatarFilename()
	{
		return this.avatar;
	}

	public String getId()
	{
		return this.id;
	}
	
	@Override
	public boolean equals(Object o) 
	{
		return ((o instanceof UserModel) && java.util.Objects.equals(((UserModel) o).getId(), id));
	}

	@Override
	public int hashCode()
	{
		return java.util.Objects.hashCode(id);
	}

	@Override
	public String toString()
	{
		return String.format("UserModel:\n%s\n%s\n%s\n%s\n%s", getFirstName(), getLastName(), getScreenName(), getAvatarFilename(), getId());
	}
}
