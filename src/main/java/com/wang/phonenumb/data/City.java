/*
 * Plain holder for a city's id, name, aCode and state.
 */
package com.wang.phonenumb.data;

public class City {
    public int id;
    public String name;
    public String aCode;
    public int state;
}
