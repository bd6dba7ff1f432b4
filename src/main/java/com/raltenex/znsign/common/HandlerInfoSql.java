/*
 * Wraps one SQLite file, area.db under a data directory, which holds banner, loading, message,
 * area and result tables. Every method opens the file, runs create table if not exists for each
 * table it touches, does its insert, query or delete, and closes the file again. This lets methods
 * run on a fresh database in any order, and no connection is kept between calls. Most readers run
 * caller-supplied SQL with bind arguments and map columns by name into objects. The set methods
 * that return an int give the row count before their insert. cleanalldata empties every table
 * except area_table.
 */
package com.raltenex.znsign.common;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.raltenex.znsign.obj.AreaObj;
import com.raltenex.znsign.obj.Guanggao;
import com.raltenex.znsign.obj.Loading;
import com.raltenex.znsign.obj.ObjMsg;

import java.io.File;
import java.util.ArrayList;

public class HandlerInfoSql {
	/**
	 * The file name is appended straight to data_path, so the path given must end with a
	 * separator. For example, "/x/data/" gives "/x/data/area.db".
	 */
	private String infodatabase = "area.db";
	private String data_path = "";
	/**
	 * Creates the directory and any missing parents up front, so openOrCreateDatabase can create
	 * the file inside it.
	 */
	public HandlerInfoSql(String _datepath){
		data_path = _datepath;
        File file = new File(data_path);  
        if (!file.exists())file.mkdirs(); 
	}
	
	public void cleanbanner(){
		SQLiteDatabase sqdb = SQLiteDatabase.openOrCreateDatabase(data_path+infodatabase, null);
		 // the same columns as setbanner and getbanner, which rely on them
		 sqdb.execSQL("create table if not exists banner("+
		 		"id integer primary key," +
		 		" bannerid integer," +
		 		" imgurl integer," +
		 		" link varchar," +
		 		" isout integer," +
		 		" iconlogo BLOB)");
		 // A null where clause deletes every row, but the table itself remains.
		 sqdb.delete("banner", null, null);
		 sqdb.close();
	}
	
	public void setbanner(Guanggao gg){
		SQLiteDatabase sqdb = SQLiteDatabase.openOrCreateDatabase(data_path+infodatabase, null);
		 sqdb.execSQL("create table if not exists banner("+
		 		"id integer primary key," +
		 		" bannerid integer," +
		 		" imgurl integer," +
		 		" link varchar," +
		 		" isout integer," +
		 		" iconlogo BLOB)");
		 ContentValues cv= new ContentValues();
		 cv.put("bannerid", gg.getId());
		 cv.put("link", gg.getLink());
		 cv.put("imgurl", gg.getimgurl());
		 cv.put("isout", gg.getType());
		 // A null image array is stored as SQL NULL, and getbanner reads it back as null.
		 cv.put("iconlogo", gg.getImg());
		 // id is an integer primary key and is not supplied, so SQLite assigns the next row id.
		 // Nothing checks bannerid, so saving the same banner twice adds two rows.
		 sqdb.insert("banner", "id", cv);
		 sqdb.close();
	}
	
	 public ArrayList<Guanggao> getbanner(){
		 ArrayList<Guanggao> listImage = new ArrayList<Guanggao>();  
         SQLiteDatabase sqdb = SQLiteDatabase.openOrCreateDatabase(data_path + infodatabase, null);
    	 sqdb.execSQL("create table if not exists banner("+
		 		"id integer primary key," +
		 		" bannerid integer," +
		 		" imgurl integer," +
		 		" link varchar," +
		 		" isout integer," +
		 		" iconlogo BLOB)");
    	 // Reads every row, with no filter or ordering.
    	 Cursor cursor = sqdb.query("banner", null, null, null, null, null, null);  
         
         System.out.println("--------------------------------len===="+cursor.getCount()); 
         int bannerid = cursor.getColumnIndex("bannerid");
         int imgurl = cursor.getColumnIndex("imgurl");
         int link = cursor.getColumnIndex("link");
         int isout = cursor.getColumnIndex("isout");
         int iconlogo = cursor.getColumnIndex("iconlogo");
         // On an empty table, moveToFirst leaves the cursor after the last row, so the loop does
         // not run and the list is empty.
         cursor.moveToFirst(); 
         while(!cursor.isAfterLast()) { 
        	 Guanggao gg = new Guanggao();
        	 gg.setId(cursor.getInt(bannerid));
        	 gg.setLink(cursor.getString(link));
        	 gg.setType(cursor.getInt(isout));
        	 gg.setimgurl(cursor.getString(imgurl));
        	 gg.setImg(cursor.getBlob(iconlogo));
        	 listImage.add(gg);
        	 cursor.moveToNext();
        	 } 
         cursor.close();
         sqdb.close();  
         return listImage;
	 }
	
	/**
	 * Returns the row count before this insert. For example, with 2 existing rows it returns 2 and
	 * the table then holds 3. loadid is always 0.
	 */
	public int setloading(Loading load){
		SQLiteDatabase sqdb = SQLiteDatabase.openOrCreateDatabase(data_path+infodatabase, null);
		 sqdb.execSQL("create table if not exists loading_table("+
		 		"id integer primary key," +
		 		" loadid integer," +
		 		" showtime integer," +
		 		" picurl varchar," +
		 		" pic BLOB)");
		 Cursor cursor = sqdb.query("loading_table", null, null, null, null, null, "id asc");
		 int resultid = cursor.getCount();
		 ContentValues cv= new ContentValues();
		 cv.put("loadid", 0);
		 cv.put("picurl", load.getUrl());
		 cv.put("pic", load.getImg());
		 cv.put("showtime", load.getShowtime());
		 sqdb.insert("loading_table", "id", cv);
		 cursor.close();
		 sqdb.close();
		 return resultid;
	}
	
	 /**
	  * Every matching row is copied into the same Loading object, so the last row wins. With no
	  * rows, the fields keep the values a new Loading has.
	  */
	 public Loading getloading(String sql,String[] strarr){
		 Loading loadobj = new Loading();  
		 SQLiteDatabase sqdb = SQLiteDatabase.openOrCreateDatabase(data_path + infodatabase, null);
		 sqdb.execSQL("create table if not exists loading_table("+
		 		"id integer primary key," +
		 		" loadid integer," +
		 		" showtime integer," +
		 		" picurl varchar," +
		 		" pic BLOB)");
		 // sql runs as given, with strarr filling its ? placeholders. It must return columns named
		 // picurl, pic and showtime.
		 Cursor cursor = sqdb.rawQuery(sql,strarr); 
       	 int picurl = cursor.getColumnIndex("picurl");
       	 int pic = cursor.getColumnIndex("pic");
         int showtime = cursor.getColumnIndex("showtime");
         cursor.moveToFirst(); 
         while(!cursor.isAfterLast()) { 
        	 loadobj.setImg(cursor.getBlob(pic));
        	 loadobj.setShowtime(cursor.getInt(showtime));
        	 loadobj.setUrl(cursor.getString(picurl));
        	 cursor.moveToNext();
        	 } 
         cursor.close();
         sqdb.close();  
         return loadobj;
	 }
	 
	 public int setmsg(ObjMsg msg){
		 SQLiteDatabase sqdb = SQLiteDatabase.openOrCreateDatabase(data_path+infodatabase, null);
		 sqdb.execSQL("create table if not exists msg_table("+
		 		"id integer primary key," +
		 		" msgid integer," +
		 		" title varchar," +
		 		" content varchar," +
		 		" type varchar,"+
		 		" addtime varchar)");
		 Cursor cursor = sqdb.query("msg_table", null, null, null, null, null, "id asc");
		 int resultid = cursor.getCount();
		 ContentValues cv= new ContentValues();
		 cv.put("msgid", msg.getId());
		 cv.put("title", msg.getTitle());
		 cv.put("content", msg.getContent());
		 cv.put("type", msg.getType());
		 // addtime is stored as its text form, and getmsg parses it back with Double.parseDouble.
		 cv.put("addtime", String.valueOf(msg.getAddtime()));
		 sqdb.insert("msg_table", "id", cv);
		 cursor.close();
		 sqdb.close();
		 return resultid;
	 }
	 
	 public ArrayList<ObjMsg> getmsg(String sql,String[] strarr){
		 ArrayList<ObjMsg> listmsg = new ArrayList<ObjMsg>();  
         SQLiteDatabase sqdb = SQLiteDatabase.openOrCreateDatabase(data_path + infodatabase, null);
         sqdb.execSQL("create table if not exists msg_table("+
		 		"id integer primary key," +
		 		" msgid integer," +
		 		" title varchar," +
		 		" content varchar," +
		 		" type varchar,"+
		 		" addtime varchar)");
    	 // The query must return the columns msgid, title, content, addtime and type.
    	 Cursor cursor = sqdb.rawQuery(sql,strarr); 
         
         int msgid = cursor.getColumnIndex("msgid");
         int title = cursor.getColumnIndex("title");
         int content = cursor.getColumnIndex("content");
         int addtime = cursor.getColumnIndex("addtime");
         int type = cursor.getColumnIndex("type");
         cursor.moveToFirst(); 
         while(!cursor.isAfterLast()) { 
        	 ObjMsg msg = new ObjMsg();
        	 msg.setId(cursor.getInt(msgid));
        	 msg.setTitle(cursor.getString(title));
        	 msg.setContent(cursor.getString(content));
        	 // A matched row with a null addtime makes parseDouble throw, which aborts the whole
        	 // read.
        	 msg.setAddtime(Double.parseDouble(cursor.getString(addtime)));
        	 msg.setType(cursor.getString(type));
        	 listmsg.add(msg);
        	 cursor.moveToNext();
        	 } 
         cursor.close();
         sqdb.close();  
         return listmsg;
	 }
	 
	 public void cleanmsg(){
		SQLiteDatabase sqdb = SQLiteDatabase.openOrCreateDatabase(data_path+infodatabase, null);
		 sqdb.execSQL("create table if not exists msg_table("+
		 		"id integer primary key," +
		 		" msgid integer," +
		 		" title varchar," +
		 		" content varchar," +
		 		" type varchar,"+
		 		" addtime varchar)");
		 sqdb.delete("msg_table", null, null);
		 sqdb.close();
	}
	 
	 // returns the largest "result" value among the matched rows, or 0
	 public int getmaxresult(String sql,String[] strarr){
		 // Starting at 0 means an empty match or all-negative results give 0. For example, results
		 // 3, 7 and 5 give 7.
		 int resultid = 0; 
         SQLiteDatabase sqdb = SQLiteDatabase.openOrCreateDatabase(data_path + infodatabase, null);
         sqdb.execSQL("create table if not exists resulttable("+
			 		"id integer primary key," +
			 		" resultid integer," +
			 		" times varchar," +
			 		" level varchar," +
			 		" currenttime varchar," +
			 		" result integer )");
    	 // The caller's query must return a column named result.
    	 Cursor cursor = sqdb.rawQuery(sql,strarr); 
    	 int result = cursor.getColumnIndex("result");
         cursor.moveToFirst(); 
         while(!cursor.isAfterLast()) { 
        	 int s = cursor.getInt(result);
        	 if(s>resultid)resultid = s;
        	 cursor.moveToNext();
        	 } 
         cursor.close();
         sqdb.close();  
         return resultid;
	 }
	 
	 public int setarea(AreaObj areaobj){
		 SQLiteDatabase sqdb = SQLiteDatabase.openOrCreateDatabase(data_path+infodatabase, null);
		 sqdb.execSQL("create table if not exists area_table("+
		 		"id integer primary key," +
		 		" areaid integer," +
		 		" parentid integer," +
		 		" areaname varchar)");
		 Cursor cursor = sqdb.query("area_table", null, null, null, null, null, "id asc");
		 // As in setloading, the count before the insert is returned.
		 int resultid = cursor.getCount();
		 ContentValues cv= new ContentValues();
		 cv.put("areaid",areaobj.getId());
		 cv.put("areaname", areaobj.getNamestr());
		 cv.put("parentid", areaobj.getParentid());
		 sqdb.insert("area_table", "id", cv);
		 cursor.close();
		 sqdb.close();
		 return resultid;
	 }
	 
	 public ArrayList<AreaObj> getarea(String sql,String[] strarr){
		 ArrayList<AreaObj> listarea = new ArrayList<AreaObj>();  
         SQLiteDatabase sqdb = SQLiteDatabase.openOrCreateDatabase(data_path + infodatabase, null);
         sqdb.execSQL("create table if not exists area_table("+
		 		"id integer primary key," +
		 		" areaid integer," +
		 		" parentid integer," +
		 		" areaname varchar)");
    	 // The caller's query must return areaid, areaname and parentid.
    	 Cursor cursor = sqdb.rawQuery(sql,strarr); 
         System.out.println("--------------------------------len===="+cursor.getCount()); 
         int areaid = cursor.getColumnIndex("areaid");
         int areaname = cursor.getColumnIndex("areaname");
         int parentid = cursor.getColumnIndex("parentid");
         cursor.moveToFirst(); 
         while(!cursor.isAfterLast()) { 
        	 AreaObj areaobj = new AreaObj();
        	 areaobj.setId(cursor.getInt(areaid));
        	 areaobj.setNamestr(cursor.getString(areaname));
        	 areaobj.setParentid(cursor.getInt(parentid));
        	 listarea.add(areaobj);
        	 cursor.moveToNext();
        	 } 
         cursor.close();
         sqdb.close();  
         return listarea;
	 }
	 
	 public void cleanloading(){
			SQLiteDatabase sqdb = SQLiteDatabase.openOrCreateDatabase(data_path+infodatabase, null);
			 sqdb.execSQL("create table if not exists loading_table("+
			 		"id integer primary key," +
			 		" loadid integer," +
			 		" showtime integer," +
			 		" picurl varchar," +
			 		" pic BLOB)");
			 sqdb.delete("loading_table", null, null);
			 sqdb.close();
		}
	 
	 public void cleanresult(){
			SQLiteDatabase sqdb = SQLiteDatabase.openOrCreateDatabase(data_path+infodatabase, null);
			 sqdb.execSQL("create table if not exists resulttable("+
			 		"id integer primary key," +
			 		" resultid integer," +
			 		" times varchar," +
			 		" level varchar," +
			 		" currenttime varchar," +
			 		" result integer )");
			 // qtresulttable is created here so the delete below always has a table to act on.
			 sqdb.execSQL("create table if not exists qtresulttable("+
				 		"id integer primary key," +
				 		" resultid varchar," +
				 		" qtid varchar," +
				 		" steps integer," +
				 		" selects varchar)");
			 sqdb.delete("resulttable", null, null);
			 sqdb.delete("qtresulttable", null, null);
			 sqdb.close();
		}
	 
	 /**
	  * Each call opens and closes the file on its own. area_table is left untouched.
	  */
	 public void cleanalldata(){
			cleanresult();
			cleanbanner();
			cleanloading();
			cleanmsg();
		}

}
