/*
 * Plain holder for one user-table row, filled by PNDataBase.getAccount.
 */
package com.wang.phonenumb.data;

public class Account {
    public String avatar;
    public int avatarversion;
    public String nickname;
    public String mainaccount;
    public int nicknameversion;
    public int blockstatus;
    public int unread;

}
