/*
 * Holds an access token read from a JSON object: its id, active flag, type, secret and owning
 * user. Fields are filled only for keys that are present, and two tokens count as equal when their
 * ids match, with hashCode built from the id alone to stay consistent with equals.
 */
package com.dradevik.carnage.android.models;

import java.io.Serializable;

import org.json.JSONObject;

public class TokenModel implements Serializable
{
    private String id;
    private boolean active;
    private String token_type;
    private String secret;
    private UserModel user;
    private String user_id;

    public String jsonSource;
    
    public TokenModel(JSONObject jsonItem)
    {
        try
        {
            jsonSource = jsonItem.toString();

            if (jsonItem.has("active")) this.active = jsonItem.getBoolean("active");
            if (jsonItem.has("id")) this.id = jsonItem.getString("id");
            if (jsonItem.has("secret")) this.secret = jsonItem.getString("secret");
            if (jsonItem.has("token_type")) this.token_type = jsonItem.getString("token_type");
            // UserModel receives the whole token object rather than the "user" value and looks up
            // the nested "account" or "user" object itself.
            if (jsonItem.has("user")) this.user = new UserModel(jsonItem);
            if (jsonItem.has("user_id")) this.user_id = jsonItem.getString("user_id");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public boolean getActive()
    {
        return this.active;
    }

    public String getId()
    {
        return this.id;
    }
    
    public String getSecret()
    {
        return this.secret;
    }

    public String getTokenType()
    {
        return this.token_type;
    }

    public UserModel getUser()
    {
        return this.user;
    }

    public String getUserId()
    {
        return this.user_id;
    }
    
    
    @Override
    public boolean equals(Object o) 
    {
        // Two tokens whose ids are both null compare as equal.
        return ((o instanceof TokenModel) && java.util.Objects.equals(((TokenModel) o).getId(), id));
    }

    @Override
    public int hashCode()
    {
        return java.util.Objects.hashCode(id);
    }
}
