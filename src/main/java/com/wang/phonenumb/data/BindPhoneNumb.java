/*
 * Holds one numb-table row; switcher carries its state column.
 */
package com.wang.phonenumb.data;

public class BindPhoneNumb {
    public String nickname;
    public String numb;
    public String vnumb;
    public String vid;
    public int switcher;

}
