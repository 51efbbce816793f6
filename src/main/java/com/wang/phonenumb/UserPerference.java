/*
 * Wraps the private SharedPreferences file UserData with typed getters and setters for login
 * details, guide flags, call and message counters, block switches, gesture password and per-code
 * header values. Each setter writes one key and commits at once, and each getter supplies a
 * default when the key is absent. Header values are stored as one string and split on underscores
 * by getMaxId and getGroupId. getIsUpdate compares the saved update stamp with today's local date
 * and restamps whenever it answers true.
 */
package com.wang.phonenumb;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Date;

public class UserPerference {

    private SharedPreferences spf;

    public UserPerference(Context context) {
        // Every instance in the app opens the same file, so values written through one are seen by
        // all others.
        spf = context.getSharedPreferences("UserData", Context.MODE_PRIVATE);
    }

    /**
     * Writes null to four keys, and putString with null removes a key, so the getters fall back to
     * their defaults afterwards; for example getCurrUser returns 10000000000 again.
     */
    public void zhuxiao() {
        setUser(null);
        setCurrUser(null);
        setPassword(null);
        setUserName(null);
    }

    /**
     * 是否显示信息界面引导图
     * 
     * @return
     */
    public boolean isShowMessageGuide() {
        // Defaults to true, so the guide shows until setShowMessageGuide stores false; no method
        // here turns it back on.
        return spf.getBoolean("isShowMessageGuide", true);
    }

    public void setShowMessageGuide() {
        spf.edit().putBoolean("isShowMessageGuide", false).commit();
    }

    /**
     * 是否显示主界面引导图
     * 
     * @return
     */
    public boolean isShowMainGuide() {
        return spf.getBoolean("isShowMainGuide", true);
    }

    public void setShowMainGuide() {
        spf.edit().putBoolean("isShowMainGuide", false).commit();
    }

    /**
     * 系统消息
     * 
     * @param systemmsg
     */
    public void setSystemMsgCount(int systemmsg) {
        spf.edit().putInt("SystemMsg", systemmsg).commit();
    }

    public int getSystemMsgCount() {
        // Counters read 0 until a value has been stored.
        return spf.getInt("SystemMsg", 0);
    }

    /**
     * 已接来电
     * 
     * @param ReceCallCount
     */
    public void setRecevieredCallCount(int ReceCallCount) {
        spf.edit().putInt("RecevieredCallCount", ReceCallCount).commit();
    }

    public int getRecevieredCallCount() {
        return spf.getInt("RecevieredCallCount", 0);
    }

    /**
     * 未接来电
     * 
     * @param missCallCount
     */
    public void setMissedCallCount(int missCallCount) {
        spf.edit().putInt("MissedCallCount", missCallCount).commit();
    }

    public int getMissedCallCount() {
        return spf.getInt("MissedCallCount", 0);
    }

    /**
     * 拦截电话
     * 
     * @param interceptCallCount
     */
    public void setInterceptCallCount(int interceptCallCount) {
        spf.edit().putInt("InterceptCallCount", interceptCallCount).commit();
    }

    public int getInterceptCallCount() {
        return spf.getInt("InterceptCallCount", 0);
    }

    /**
     * 绑定号码
     * 
     * @param bindnumbcount
     */
    public void setBindNumbCount(String bindnumbcount) {
        spf.edit().putString("BindNumbCount", bindnumbcount).commit();
    }

    public String getBindNumbCount() {
        // Kept as a string, so the default is the text "0" rather than a number.
        return spf.getString("BindNumbCount", "0");
    }

    /**
     * 设置头像的名称
     * 
     * @param username
     */
    public void setUserName(String username) {
        spf.edit().putString("UserName", username).commit();
    }

    public String getUserName() {
        return spf.getString("UserName", "网购卫士");
    }

    public void setLocalBlack(boolean localBlack) {
        spf.edit().putBoolean("LocalBlack", localBlack).commit();
    }

    public boolean getLocalBlack() {
        return spf.getBoolean("LocalBlack", false);
    }

    public void setCloudBlack(boolean cloudBlack) {
        spf.edit().putBoolean("CloudBlack", cloudBlack).commit();
    }

    public boolean getCloudBlack() {
        return spf.getBoolean("CloudBlack", false);
    }

    /**
     * 切换账号
     */
    public void setCurrUser(String userNumb) {
        spf.edit().putString("userNumb", userNumb).commit();
    }

    public String getCurrUser() {
        // Returned when no current user has been stored or after zhuxiao clears it.
        return spf.getString("userNumb", "10000000000");
    }

    /**
     * 设置图片本地路经(头像)
     * 
     * @param iconPath
     */
    public void setUserIconPath(String iconPath) {
        spf.edit().putString("UserIcon", iconPath).commit();
    }

    public String getUserIconPath() {
        return spf.getString("UserIcon", "");
    }

    /**
     * 记录主界面位置
     */
    public void setMainPager(int posotion) {
        spf.edit().putInt("MainPager", posotion).commit();
    }

    public int getMainPager() {
        return spf.getInt("MainPager", 1);
    }

    /**
     * 是否是第一次加载网络数据
     */
    public void setNotLogingFisrtLoad() {
        spf.edit().putBoolean("LogingFisrtLoad", false).commit();
    }

    public boolean isLogingFisrtLoad() {
        // One-way flag: true until setNotLogingFisrtLoad stores false.
        return spf.getBoolean("LogingFisrtLoad", true);
    }

    /**
     * 是否是第一登陆
     * 
     * @return
     */
    public boolean isFisrtLoad() {
        return spf.getBoolean("IsFisrtLoad", true);
    }

    public void setNotFisrtLoad() {
        spf.edit().putBoolean("IsFisrtLoad", false).commit();
    }

    /**
     * 是否打开手势密码
     */
    public void setIsOpenGesturePassword(boolean isopen) {
        spf.edit().putBoolean("IsOpenGesturePassword", isopen).commit();
    }

    public boolean isOpenGesturePassword() {
        return spf.getBoolean("IsOpenGesturePassword", false);
    }

    public void setGesturePassword(String pasd) {
        spf.edit().putString("GesturePassword", pasd).commit();
    }

    public String getGesturePassword() {
        return spf.getString("GesturePassword", "");
    }

    /**
     * 是否记住密码
     */
    public void setRemember(boolean isremember) {
        spf.edit().putBoolean("isRemember", isremember).commit();
    }

    public boolean isRemember() {
        return spf.getBoolean("isRemember", false);
    }

    /**
     * 最后一次登陆的用户
     * 
     * @param user
     */
    public void setUser(String user) {
        spf.edit().putString("user", user).commit();
    }

    public String getUser() {
        return spf.getString("user", "");
    }

    /**
     * 最后一次登陆的用户密码
     * 
     * @param password
     */
    public void setPassword(String password) {
        spf.edit().putString("password", password).commit();
    }

    public String getPassword() {
        return spf.getString("password", "");
    }

    public void setHeader(String aCode, String value) {
        // The key is "header" plus aCode, so each code keeps its own value; getMaxId and
        // getGroupId read it back as underscore-separated parts, e.g. "120_7" gives 120 and 7.
        spf.edit().putString("header" + aCode, value).commit();
    }

    private String getHeader(String aCode) {
        // Unlike the public getters, returns null when the key is absent, which both callers test
        // before splitting.
        return spf.getString("header" + aCode, null);
    }

    public String getMaxId(String aCode) {
        String maxId = "0";
        String value = getHeader(aCode);
        // A missing value or one without an underscore leaves the result "0"; "120_7" gives "120",
        // while "_7" gives an empty string, because split keeps a leading empty part.
        if (value != null && value.contains("_")) {
            String[] strs = value.split("_");
            maxId = (strs[0] == null ? "0" : strs[0]);
        }
        return maxId;
    }

    public String getGroupId(String aCode) {
        String groupId = "0";
        String value = getHeader(aCode);
        if (value != null && value.contains("_")) {
            String[] strs = value.split("_");
            // Split drops trailing empty parts, so "120_" gives one part and the result "0";
            // "120_7_9" gives "7".
            groupId = (strs.length < 2 ? "0" : strs[1]);
        }
        return groupId;

    }

    /**
     * 设置最后一次更新时间
     * 
     * @param date
     */
    public void setLastUpateTime(long date) {
        spf.edit().putLong("updatetime", date).commit();
    }

    /**
     * 获取是否需要更新
     * 
     * @return
     */
    public boolean getIsUpdate() {
        // Zero means nothing has been stored yet, so that case is treated as needing an update and
        // is stamped now.
        long lastMillis = spf.getLong("updatetime", 0L);
        if (lastMillis == 0) {
            setLastUpateTime(System.currentTimeMillis());
            return true;
        } else {
            // Year, month and day come from the default time zone; the +1 on both months keeps the
            // comparison unchanged.
            Calendar now = Calendar.getInstance();
            int nowYear = now.get(Calendar.YEAR);
            int nowMonth = now.get(Calendar.MONTH) + 1;
            int nowDay = now.get(Calendar.DAY_OF_MONTH);

            Date date = new Date(lastMillis);
            Calendar updateD = Calendar.getInstance();
            updateD.setTime(date);
            int updateYear = updateD.get(Calendar.YEAR);
            int updateMonth = updateD.get(Calendar.MONTH) + 1;
            int updateday = updateD.get(Calendar.DAY_OF_MONTH);
            // Only the calendar date counts, not elapsed time: a stamp at 23:50 and a call at
            // 00:10 the next day answers true, and a later call that same day then answers false
            // because of the new stamp.
            if (updateYear == nowYear && updateMonth == nowMonth
                    && updateday == nowDay) {
                return false;
            } else {
                setLastUpateTime(System.currentTimeMillis());
                return true;
            }
        }
    }

}
