package com.tordemex.konotor.client.model;

import com.tordemex.konotor.model.User;

/**
 * Body of the create and update user calls: {"user":{...}}.
 */
public class CreateUserRequest
{
    private User user;

    public CreateUserRequest()
    {
    }

    public User getUser()
    {
        return user;
    }

    public void setUser(User user)
    {
        this.user = user;
    }
}
