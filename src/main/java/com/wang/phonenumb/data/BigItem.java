/*
 * Groups what one list entry shows: its call messages, a bound number, an account record and
 * layoutType, which holds one of the Type codes below.
 */
package com.wang.phonenumb.data;

import com.wang.phonenumb.instance.CallMessage;

import java.util.ArrayList;

/**
 * Bignumb列表大项
 */

public class BigItem {
    public ArrayList<CallMessage> messages = new ArrayList<CallMessage>();
    public BindPhoneNumb binNumbs = new BindPhoneNumb();
    public Account account = new Account();
    /**
     * Starts at 0, the same value as TYPE_RECEIVED.
     */
    public int layoutType=0;

    public class Type {
        public static final int TYPE_RECEIVED = 0x00;
        public static final int TYPE_MISSED = 0x01;
        public static final int TYPE_BLOCK = 0x02;
        public static final int TYPE_SYSMSG = 0x03;
        public static final int TYPE_ACCOUNT = 0x04;
        public static final int TYPE_VCODE_LIST = 0x05;
    }
}
