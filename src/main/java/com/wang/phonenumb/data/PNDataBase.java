/*
 * Reads and writes the app's local SQLite data through PhoneNumbSqlite: saved phone numbers, bound
 * numbers, the account row, a blacklist and messages. The constructor reads the current user once
 * from UserPerference, and every method except insertAccount limits its rows to that mainaccount
 * value in its where clause. Most methods open their own handle from the shared helper and close
 * it before returning, so no connection is held between calls. The insert methods first query for
 * a matching row and then update, insert or skip depending on the table.
 */
package com.wang.phonenumb.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.wang.phonenumb.UserPerference;
import com.wang.phonenumb.instance.CallMessage;
import com.wang.phonenumb.instance.PhoneNumb;
import com.wang.phonenumb.instance.User;

import java.util.ArrayList;
import java.util.List;

public class PNDataBase {

    private PhoneNumbSqlite sql;
    /**
     * Current user as read at construction and never refreshed, so an instance built before a user
     * switch keeps reading and writing the earlier account's rows.
     */
    private String mainaccount;

    public PNDataBase(Context context) {
        sql = new PhoneNumbSqlite(context);
        mainaccount = new UserPerference(context).getCurrUser();
    }

    /**
     * Removes every phonenumb row of this account with that number, whatever its operators or vid.
     */
    public void delePhoneNumb(String numb) {
        SQLiteDatabase dataBase = sql.getWritableDatabase();
        dataBase.delete(PhoneNumbSqlite.PHONENUMB_T_NAME, "mainaccount = " + mainaccount + " AND phonenumber = ?", new String[]{numb});
        dataBase.close();
    }

    /**
     * The lookup matches number, operators and vid together, so the update branch rewrites a row
     * with the values it already holds; only a new combination adds a row. Example: saving 555
     * with vid a and then 555 with vid b leaves two rows for 555.
     */
    public void insertPhoneNumb(String numb, int tele, String vid) {
        SQLiteDatabase dataBase = sql.getWritableDatabase();
        Cursor cursor = dataBase.query(PhoneNumbSqlite.PHONENUMB_T_NAME, null, "mainaccount = " + mainaccount + " AND phonenumber = ? AND operators=? AND vid=?",
                new String[]{numb, tele + "", vid},
                null, null, null);
        ContentValues values = new ContentValues();
        values.put("phonenumber", numb);
        values.put("operators", tele);
        values.put("mainaccount", mainaccount);
        values.put("vid", vid);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.close();
            dataBase.update(PhoneNumbSqlite.PHONENUMB_T_NAME, values, "mainaccount = " + mainaccount + " AND phonenumber = ? AND operators=? AND vid=?",
                    new String[]{numb, tele + "", vid});
        } else {
            cursor.close();
            dataBase.insert(PhoneNumbSqlite.PHONENUMB_T_NAME, null, values);
        }
        dataBase.close();
    }

    /**
     * Returns one PhoneNumb per phonenumb row of this account with vid, number and operators set,
     * or an empty list when there are none.
     */
    public List<PhoneNumb> getPhoneNumb() {
        SQLiteDatabase dataBase = sql.getWritableDatabase();
        Cursor cursor = dataBase.query(PhoneNumbSqlite.PHONENUMB_T_NAME, null, "mainaccount = " + mainaccount, null, null, null, null);
        List<PhoneNumb> data = new ArrayList<>();
        while (cursor.moveToNext()) {
            PhoneNumb bpn = new PhoneNumb();
            String vid = cursor.getString(cursor.getColumnIndex("vid"));
            String numb = cursor.getString(cursor.getColumnIndex("phonenumber"));
            int tele = cursor.getInt(cursor.getColumnIndex("operators"));
            bpn.setVid(vid);
            bpn.setNumb(numb);
            bpn.setOperators(tele);
            data.add(bpn);
        }
        cursor.close();
        dataBase.close();
        return data;
    }


    /**
     * Deletes the numb-table rows of this account whose numb equals the argument.
     */
    public void deleBindNumb(String numb) {
        SQLiteDatabase dataBase = sql.getWritableDatabase();
        dataBase.delete(PhoneNumbSqlite.NUMB_T_NAME, "mainaccount = " + mainaccount + " AND numb = ?", new String[]{numb});
        dataBase.close();
    }


    /**
     * Wraps each numb row in its own BigItem marked TYPE_VCODE_LIST, leaving its messages and
     * account at their empty defaults and copying the state column into switcher.
     */
    public ArrayList<BigItem> getBindNumb() {
        SQLiteDatabase dataBase = sql.getWritableDatabase();
        Cursor cursor = dataBase.query(PhoneNumbSqlite.NUMB_T_NAME, null, "mainaccount = " + mainaccount, null, null, null, null);
        ArrayList<BigItem> data = new ArrayList<>();
        while (cursor.moveToNext()) {
            BigItem binItem = new BigItem();
            binItem.layoutType=BigItem.Type.TYPE_VCODE_LIST;
            BindPhoneNumb bpn = new BindPhoneNumb();
            String numb = cursor.getString(cursor.getColumnIndex("numb"));
            String vid = cursor.getString(cursor.getColumnIndex("vid"));
            String vnumb = cursor.getString(cursor.getColumnIndex("vnumb"));
            String nickname = cursor.getString(cursor.getColumnIndex("nickname"));
            int switcher = cursor.getInt(cursor.getColumnIndex("state"));
            bpn.vid = vid;
            bpn.numb = numb;
            bpn.vnumb = vnumb;
            bpn.nickname = nickname;
            bpn.switcher = switcher;
            binItem.binNumbs=bpn;
            data.add(binItem);
        }
        cursor.close();
        dataBase.close();
        return data;
    }


    /**
     * Copies only the first row the cursor yields, which with no ORDER BY follows SQLite's scan
     * order. With no rows it still returns an object, whose strings stay null and switcher 0.
     */
    public BindPhoneNumb getFirstNumb() {
        SQLiteDatabase dataBase = sql.getWritableDatabase();
        Cursor cursor = dataBase.query(PhoneNumbSqlite.NUMB_T_NAME, null, "mainaccount = " + mainaccount, null, null, null, null);
        BindPhoneNumb bpn = new BindPhoneNumb();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String numb = cursor.getString(cursor.getColumnIndex("numb"));
                String vid = cursor.getString(cursor.getColumnIndex("vid"));
                String vnumb = cursor.getString(cursor.getColumnIndex("vnumb"));
                String nickname = cursor.getString(cursor.getColumnIndex("nickname"));
                int switcher = cursor.getInt(cursor.getColumnIndex("state"));
                bpn.vid = vid;
                bpn.numb = numb;
                bpn.vnumb = vnumb;
                bpn.nickname = nickname;
                bpn.switcher = switcher;
                break;
            }
            cursor.close();
            dataBase.close();
        }
        return bpn;
    }


    /**
     * Reads the first user row of this account; avatarversion and nicknameversion have no column
     * and stay 0, and with no row every field keeps its default.
     */
    public Account getAccount() {
        SQLiteDatabase dataBase = sql.getWritableDatabase();
        Cursor cursor = dataBase.query(PhoneNumbSqlite.USER_T_NAME, null, "mainaccount = " + mainaccount, null, null, null, null);
        Account data = new Account();

        while (cursor.moveToNext()) {
            data.mainaccount=cursor.getString(cursor.getColumnIndex("mainaccount"));
            data.avatar=cursor.getString(cursor.getColumnIndex("avatar"));
            data.nickname=cursor.getString(cursor.getColumnIndex("nickname"));
            data.blockstatus=cursor.getInt(cursor.getColumnIndex("blockstatus"));
            data.unread=cursor.getInt(cursor.getColumnIndex("unread"));
            break;
        }
        cursor.close();
        dataBase.close();
        return data;
    }

    /**
     * Keyed on numb alone: a second call for the same numb overwrites vid, vnumb, nickname and
     * state of that row instead of adding another.
     */
    public void insertBindNumb(String vid, String numb, String vnumb, String nickname, int state) {
        SQLiteDatabase dataBase = sql.getWritableDatabase();
        Cursor cursor = dataBase.query(PhoneNumbSqlite.NUMB_T_NAME, null, "mainaccount = " + mainaccount + " AND numb = ?", new String[]{numb},
                null, null, null);
        ContentValues values = new ContentValues();
        values.put("vid", vid);
        values.put("numb", numb);
        values.put("vnumb", vnumb);
        values.put("nickname", nickname);
        values.put("state", state);
        values.put("mainaccount", mainaccount);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.close();
            dataBase.update(PhoneNumbSqlite.NUMB_T_NAME, values, "mainaccount = " + mainaccount + " AND numb = ?", new String[]{numb});
        } else {
            cursor.close();
            dataBase.insert(PhoneNumbSqlite.NUMB_T_NAME, null, values);
        }
        dataBase.close();
    }

    /**
     * The mainaccount parameter shadows the field, so both the lookup and the stored row use the
     * caller's account, not the one read in the constructor. An existing row for that account is
     * overwritten in full.
     */
    public void insertAccount(String nickname, String avatar, String mainaccount, int blockstatus, int unread) {
        SQLiteDatabase dataBase = sql.getWritableDatabase();
        Cursor cursor = dataBase.query(PhoneNumbSqlite.USER_T_NAME, null, "mainaccount = " + mainaccount, null,
                null, null, null);
        ContentValues values = new ContentValues();
        values.put("nickname", nickname);
        values.put("avatar", avatar);
        values.put("blockstatus", blockstatus);
        values.put("unread", unread);
        values.put("mainaccount", mainaccount);


        if (cursor != null && cursor.getCount() > 0) {
            cursor.close();
            dataBase.update(PhoneNumbSqlite.USER_T_NAME, values, "mainaccount = " + mainaccount, null);
        } else {
            cursor.close();
            dataBase.insert(PhoneNumbSqlite.USER_T_NAME, null, values);
        }
        dataBase.close();
    }


    /**
     * True when at least one black row of this account holds the number exactly as given, compared
     * as plain strings.
     */
    public boolean isBlack(String numb) {
        SQLiteDatabase dataBase = sql.getWritableDatabase();
        Cursor cursor = dataBase.query(PhoneNumbSqlite.BLACK_T_NAME, null, "mainaccount = " + mainaccount + " AND phonenumber=?", new String[]{numb}
                , null, null, null);
        boolean flag;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.close();
            dataBase.close();
            flag = true;
        } else {
            cursor.close();
            dataBase.close();
            flag = false;
        }
        return flag;
    }


    /**
     * Removes every black row of this account for that number.
     */
    public void deleBlackListNumb(String numb) {
        SQLiteDatabase dataBase = sql.getWritableDatabase();
        dataBase.delete(PhoneNumbSqlite.BLACK_T_NAME, "mainaccount = " + mainaccount + " AND phonenumber=?", new String[]{numb});
    }

    /**
     * Insert-only: if the number is already listed the call does nothing, so later bid, class or
     * relegation values never replace stored ones. operatorsname is saved in the classname column.
     */
    public void insertBlackList(String bid, String operatorsname, String numb, int operators, String relegation) {
        SQLiteDatabase dataBase = sql.getWritableDatabase();
        Cursor cursor = dataBase.query(PhoneNumbSqlite.BLACK_T_NAME, null, "mainaccount  = " + mainaccount + " AND phonenumber=?", new String[]{numb},
                null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.close();
            dataBase.close();
        } else {
            ContentValues values = new ContentValues();
            values.put("bid", bid);
            values.put("classname", operatorsname);
            values.put("phonenumber", numb);
            values.put("operators", operators);
            values.put("relegation", relegation);
            values.put("mainaccount", mainaccount);
            dataBase.insert(PhoneNumbSqlite.BLACK_T_NAME, null, values);
            dataBase.close();
        }
    }


    /**
     * Builds one PhoneNumb per black row, reading classname back into setClassname; this table has
     * no vid column, so vid is not set.
     */
    public List<PhoneNumb> getBlackList() {
        SQLiteDatabase dataBase = sql.getWritableDatabase();
        Cursor cursor = dataBase.query(PhoneNumbSqlite.BLACK_T_NAME, null, "mainaccount = " + mainaccount, null, null, null, null);
        List<PhoneNumb> data = new ArrayList<>();
        while (cursor.moveToNext()) {
            String bid = cursor.getString(cursor.getColumnIndex("bid"));
            String relegation = cursor.getString(cursor.getColumnIndex("relegation"));
            String numb = cursor.getString(cursor.getColumnIndex("phonenumber"));
            int operators = cursor.getInt(cursor.getColumnIndex("operators"));
            String calssname = cursor.getString(cursor.getColumnIndex("classname"));
            PhoneNumb pn = new PhoneNumb();
            pn.setNumb(numb);
            pn.setOperators(operators);
            pn.setRelegation(relegation);
            pn.setBid(bid);
            pn.setClassname(calssname);
            data.add(pn);
        }
        cursor.close();
        dataBase.close();
        return data;
    }


    public void updateUserInfo(String mianNumb, ContentValues values) {
        SQLiteDatabase dataBase = sql.getWritableDatabase();
        dataBase.update(PhoneNumbSqlite.NUMB_T_NAME, values, "mainaccount = " + mainaccount + " AND calssid =? AND userMainNumb = ?", new String[]{mianNumb});
        dataBase.close();
    }


    /**
     * Clears every message of this account; any exception, including a failure to open the
     * database, is swallowed and the call returns normally.
     */
    public void deleteMsg() {
        try{
            SQLiteDatabase dataBase = sql.getWritableDatabase();
            dataBase.delete(PhoneNumbSqlite.MESSAGE_T_NAME, "mainaccount = " + mainaccount, null);
            dataBase.close();}catch (Exception e){}
    }

    /**
     * Like the call above but limited to one type, bound as its decimal string, so 3 is passed as
     * "3".
     */
    public void deleteMsg(int type) {
        try{
            SQLiteDatabase dataBase = sql.getWritableDatabase();
            dataBase.delete(PhoneNumbSqlite.MESSAGE_T_NAME, "mainaccount = " + mainaccount + " AND type = ?", new String[]{type + ""});
            dataBase.close();}catch (Exception e){}
    }


    /**
     * Synchronized on this instance so two threads sharing it cannot both pass the existence check
     * and insert the same message. A row is added only when this account has no message with the
     * same type and m_id; the same id under types 1 and 2 gives two rows. The id argument goes to
     * m_id and mid to its own column; errors are swallowed.
     */
    public synchronized void insertMsg(int type, String id, String title, String phoneNumb, String time, String isnew, int operator, String mobileArea, String mid) {
        try{
            SQLiteDatabase dataBase = sql.getWritableDatabase();
            Cursor cursor = dataBase.query(PhoneNumbSqlite.MESSAGE_T_NAME, null, "mainaccount = " + mainaccount + " AND  type = ? AND m_id=?", new String[]{type + "", id},
                    null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.close();
                dataBase.close();
            } else {
                cursor.close();
                ContentValues values = new ContentValues();
                values.put("type", type);
                values.put("m_id", id);
                values.put("mid", mid);
                values.put("title", title);
                values.put("numb", phoneNumb);
                values.put("isnew", isnew);
                values.put("MobileArea", mobileArea);
                values.put("operator", operator);
                values.put("time", time);
                values.put("mainaccount", mainaccount);
                dataBase.insert(PhoneNumbSqlite.MESSAGE_T_NAME, null, values);
                dataBase.close();
            }}catch (Exception e){}
    }

    /**
     * Sets isnew on the message matching type and m_id; when none matches nothing changes, and
     * errors are swallowed.
     */
    public synchronized void updateMsg(int type, String id, String isnew) {
        try{
            SQLiteDatabase dataBase = sql.getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put("isnew", isnew);
            dataBase.update(PhoneNumbSqlite.MESSAGE_T_NAME, values, "mainaccount = " + mainaccount + " AND  type = ? AND m_id=?", new String[]{type + "", id});
            dataBase.close();}catch (Exception e){}
    }


    /**
     * On any error the stack trace is printed and the messages read so far are returned, so a
     * failure partway through the loop yields a partial list instead of an exception.
     */
    public synchronized List<CallMessage> getAllMessageaByType(String type) {
        List<CallMessage> msgs = new ArrayList<>();
        SQLiteDatabase dataBase = null;
        Cursor cursor = null;
        try {
            dataBase = sql.getReadableDatabase();
            cursor = dataBase.query(PhoneNumbSqlite.MESSAGE_T_NAME, null, "mainaccount = " + mainaccount + " AND  type = ?", new String[]{type},
                    null, null, null);

            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex("m_id"));
                String title = cursor.getString(cursor.getColumnIndex("title"));
                String isnew = cursor.getString(cursor.getColumnIndex("isnew"));
                String time = cursor.getString(cursor.getColumnIndex("time"));
                String numb = cursor.getString(cursor.getColumnIndex("numb"));
                int operator = cursor.getInt(cursor.getColumnIndex("operator"));
                int t = cursor.getInt(cursor.getColumnIndex("type"));
                String mid = cursor.getString(cursor.getColumnIndex("mid"));
                String mobileArea = cursor.getString(cursor.getColumnIndex("MobileArea"));
                CallMessage msg = new CallMessage();
                msg.setId(id);
                msg.setTitle(title);
                msg.setIsnew(isnew);
                msg.setPhone(numb);
                msg.setTime(time);
                msg.setArea(mobileArea);
                msg.setOperator(operator);
                msg.setMessageId(mid);
                msg.setType(t);
                msgs.add(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // cursor, or dataBase too, is still null when the query or the open itself failed.
            if (cursor!=null)
               cursor.close();
            if (dataBase!=null)
               dataBase.close();
        }
        return msgs;
    }


    public User getUserInfoByMainNumb(String mainNumb) {
        SQLiteDatabase dataBase = sql.getReadableDatabase();
        Cursor cursor = dataBase.query(PhoneNumbSqlite.USER_T_NAME, null, "mainaccount = " + mainaccount + " AND calssid =? AND userMainNumb = ?", new String[]{mainNumb}, null, null, null);
        User u = null;
        // u stays null unless exactly one row matches; two or more matches are treated the same as
        // none.
        if (cursor.getCount() == 1) {
            cursor.moveToNext();
            String miannumb = cursor.getString(cursor.getColumnIndex("userMainNumb"));
            String icon = cursor.getString(cursor.getColumnIndex("icon"));
            String nickName = cursor.getString(cursor.getColumnIndex("nickname"));
            int count = cursor.getInt(cursor.getColumnIndex("numberOfBind"));
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            u = new User();
            u.setIcon(icon);
            u.setId(id);
            u.setMainNumb(miannumb);
            u.setNickName(nickName);
            u.setNumberOfBind(count);
        }
        cursor.close();
        dataBase.close();
        return u;
    }
}
