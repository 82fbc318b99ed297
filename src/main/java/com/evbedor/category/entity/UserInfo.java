/*
 * Plain fields of a user record; this class does no processing on them.
 */
package com.evbedor.category.entity;

/**
 * 注册返回的用户资料；key 为以 AES_KEY 加密的用户密钥
 */
public class UserInfo {

    public String key;

    public String uid;

    public String username;

    public String icon;

    public String email;

    public String mobile;

    public String ispassword;
}
