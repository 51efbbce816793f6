/*
 * Holds a vId, vNum, state and vCity together, with no logic.
 */
package com.wang.phonenumb.data;

public class VCode {
    public int vId;
    public String vNum;
    public int state;
    public String vCity;

}
