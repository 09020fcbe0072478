package com.norranor.client.long_link.bean;

/**
 * The chat server's first message, {"type":"init","client_id":..}, as Gson reads it.
 */
public class UserToken {
    public String type;
    public String client_id;
}
