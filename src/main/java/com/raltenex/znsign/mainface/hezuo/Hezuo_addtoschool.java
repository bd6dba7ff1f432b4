/*
 * Lets a cooperating distributor hand the current order over to a driving school: the user settles
 * a district, picks a school in it, then one of that school's courses, and submits. The
 * constructor seeds the district from sp.hezuoer and wires four views to onClick, which starts
 * either a local area query or a network request. handlerdate parses each JSON reply, and for list
 * requests it feeds showlist. The dialog that showlist opens writes each pick back into the shared
 * fields province, city, area, schoolobj and classobj, which later requests read. Order matters:
 * loading schools needs a full district, loading courses needs a school, and submitting needs both
 * plus a login.
 */
package com.raltenex.znsign.mainface.hezuo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raltenex.library.common.HandlerNet;
import com.raltenex.znsign.PublicActivity;
import com.raltenex.znsign.R;
import com.raltenex.znsign.common.HandlerInfoSql;
import com.raltenex.znsign.common.SourcePanel;
import com.raltenex.znsign.obj.AreaObj;
import com.raltenex.znsign.obj.ObjClass;
import com.raltenex.znsign.obj.ObjSchool;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 合作分销商提交订单到地方驾校
 */
public class Hezuo_addtoschool implements View.OnClickListener {
    private Context context;
    private LinearLayout adlistview;
    /**
     * The picker dialog that is currently open, or null when none is. showlist uses it as a guard
     * and only builds a dialog while it is null.
     */
    private AlertDialog ad;
    private Intent intent = new Intent();
    private SourcePanel sp;
    /**
     * Reused for each school reply; it is cleared before refilling, so it only holds the latest
     * list.
     */
    private ArrayList<ObjSchool> schoollist = new ArrayList<ObjSchool>();
    private ArrayList<ObjClass> classlist = new ArrayList<ObjClass>();
    /**
     * The district names that the school request sends. They start from the distributor's own
     * region and are replaced by picks from the area dialogs.
     */
    private String province = "";
    private String city = "";
    private String area = "";
    /**
     * Stays null until a school row is tapped. The course button and the submit button both refuse
     * to proceed while it is null.
     */
    private ObjSchool schoolobj = null;
    /**
     * Cleared whenever a new school is picked, because a course id only makes sense for the school
     * it came from.
     */
    private ObjClass classobj = null;
    private HandlerInfoSql his;
    /**
     * Id of the last picked area level, used as the parentid filter for the next area query. A
     * value of 0 is used for the top-level query, and the district pick sets it back to 0.
     */
    private int parentid = 0;

    private LinearLayout areabtn;
    private LinearLayout schoolbtn;
    private LinearLayout classbtn;
    private TextView arealabel;
    private TextView schoollabel;
    private TextView classlabel;
    private TextView yongjinlabel;
    private Button addbtn;

    /**
     * v must contain every has_ view looked up below, and sp.hezuoer must be non-null because its
     * region is read right away.
     */
    public Hezuo_addtoschool(Context context, View v, SourcePanel sp) {
        this.context = context;
        this.sp = sp;
        if (his == null) {
            his = new HandlerInfoSql(sp.data_path);
        }

        province = sp.hezuoer.getProvince();
        city = sp.hezuoer.getCity();
        area = sp.hezuoer.getDistrict();
        areabtn = (LinearLayout) v.findViewById(R.id.has_areabtn);
        arealabel = (TextView) v.findViewById(R.id.has_arealabel);
        // Names are joined with single spaces, so a province, city and district of "A", "B" and
        // "C" show as "A B C".
        arealabel.setText(province + " " + city + " " + area);

        schoolbtn = (LinearLayout) v.findViewById(R.id.has_schoolbtn);
        schoollabel = (TextView) v.findViewById(R.id.has_schoollabel);

        classbtn = (LinearLayout) v.findViewById(R.id.has_classbtn);
        classlabel = (TextView) v.findViewById(R.id.has_classlabel);

        yongjinlabel = (TextView) v.findViewById(R.id.has_yongjin);
        addbtn = (Button) v.findViewById(R.id.has_btn);

        addbtn.setOnClickListener(this);
        areabtn.setOnClickListener(this);
        schoolbtn.setOnClickListener(this);
        classbtn.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Dispatch is by view identity against the four views stored by the constructor.
        if (v == areabtn) {
            // Once a district pick has completed, parentid is 0, so this lists the top-level areas
            // and starts the province, city, district chain.
            showlist("请选择省份", his
                    .getarea("select * from area_table where parentid=?",
                            new String[]{String.valueOf(parentid)}), null, null);
        } else if (v == schoolbtn) {
            // All three parts are required because the school query sends each of them as a
            // separate parameter.
            if (province.equals("") || city.equals("") || area.equals("")) {
                Toast.makeText(context, "行政区域不能为空", Toast.LENGTH_SHORT).show();
                return;
            }
            String url = null;
            try {
                // The names are URL-encoded as UTF-8 so that non-ASCII area names stay intact
                // inside the query string.
                url = context.getString(R.string.service_url) + "/signapi?action=getschool&version="
                        + sp.version + "&type=android&province="
                        + URLEncoder.encode(province, "utf-8") + "&city="
                        + URLEncoder.encode(city, "utf-8") + "&area="
                        + URLEncoder.encode(area, "utf-8") + "&onlyschool=1";
                handlerdate("getschool", url, "");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
        } else if (v == classbtn) {
            if (schoolobj == null) {
                Toast.makeText(context, "请先选择学校", Toast.LENGTH_SHORT).show();
                return;
            }
            // The school id is numeric, so it is appended without encoding.
            String url = context.getString(R.string.service_url) + "/signapi?action=getclasslist&version="
                    + sp.version + "&type=android&schoolid=" + schoolobj.getSchoolid();
            handlerdate("getclass", url, "");
        } else if (v == addbtn) {
            // Without a logged-in player this only offers to open PublicActivity with kind=login
            // and then returns. Nothing is submitted, so the user has to tap the button again
            // after logging in.
            if (sp.player == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("提示");
                builder.setMessage("您尚未登陆，是否现在登陆?").setPositiveButton("登陆", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.putExtra("kind", "login");
                        intent.setClass(context, PublicActivity.class);
                        context.startActivity(intent);
                    }
                }).setNegativeButton("否", null).show();
                return;
            }
            if (schoolobj == null) {
                Toast.makeText(context, "请选择学校", Toast.LENGTH_SHORT).show();
                return;
            }
            // Only city and area are checked here. The school and course picks already depended on
            // a district being set.
            if (city.equals("") || area.equals("")) {
                Toast.makeText(context, "行政区域不能为空", Toast.LENGTH_SHORT).show();
                return;
            }
            if (classobj == null) {
                Toast.makeText(context, "请选择课程", Toast.LENGTH_SHORT).show();
                return;
            }
            String url = null;
            try {
                // The order id, number and user come from sp.currentorderinfo. The school and
                // course names are read back from the labels, which showlist filled from the
                // picked objects.
                url = context.getString(R.string.service_url) + "/signapi?action=addtoschool&version=" + sp.version
                        + "&type=android&userid=" + sp.currentorderinfo.getUserid() + "&schoolid="
                        + schoolobj.getSchoolid() + "&classid=" + classobj.getId() + "&id="
                        + sp.currentorderinfo.getId() + "&ordernum=" + sp.currentorderinfo.getOrdernum()
                        + "&schoolname=" + URLEncoder.encode(schoollabel.getText().toString(), "utf-8") + "&classname="
                        + URLEncoder.encode(classlabel.getText().toString(), "utf-8");
                handlerdate("addtoschool", url, "");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * kind decides how a successful reply is parsed and which messages are shown. The url is
     * handed to HandlerNet together with notice, and every caller here passes an empty notice.
     */
    private void handlerdate(final String kind, String url, String notice) {
        HandlerNet net = new HandlerNet(url, context, notice);
        net.setcomlistener(new HandlerNet.OnComPlate() {
            @Override
            public void complate(Object result) {
                // A null result is ignored without any message.
                if (result != null) {
                    System.out.println(result.toString());
                    try {
                        // 获取json对象
                        JSONTokener jsonParser = new JSONTokener(result.toString());
                        // The reply must be a JSON object. A parse failure, a failed cast or a
                        // missing key throws into the catch below, and then nothing is shown.
                        JSONObject reply = (JSONObject) jsonParser.nextValue();
                        System.out.println(result.toString());

                        // The code 1 means success for every kind. The codes 2 and 4 get the same
                        // messages whatever the kind was.
                        int code = reply.getInt("result");
                        if (code == 1) {
                            if (kind.equals("getschool")) {
                                // The school reply is expected to carry a "list" array in which
                                // every entry has all the keys read below. getString and getInt
                                // throw on a missing key, and that abandons the whole list.
                                schoollist.clear();
                                JSONArray schoolarr = reply.getJSONArray("list");
                                for (int i = 0; i < schoolarr.length(); i++) {
                                    ObjSchool obj = new ObjSchool();
                                    JSONObject objjson = schoolarr.getJSONObject(i);
                                    obj.setAddress(objjson.getString("address"));
                                    obj.setInfo(objjson.getString("info"));
                                    obj.setLogo(objjson.getString("logo"));
                                    obj.setPiclist(objjson.getString("piclist"));
                                    obj.setSchoolid(objjson.getInt("schoolid"));
                                    obj.setSchoolname(objjson.getString("schoolname"));
                                    obj.setTel(objjson.getString("tel"));
                                    obj.setUserid(objjson.getInt("userid"));
                                    obj.setAppurl(objjson.getString("appurl"));
                                    schoollist.add(obj);
                                }
                                // Only the school list is passed, so showlist takes its row count
                                // from schoolarr.
                                showlist("请选择驾校", null, schoollist, null);
                            } else if (kind.equals("getclass")) {
                                classlist.clear();
                                // Course entries are parsed the same way. price and yongjin are
                                // read as doubles.
                                JSONArray schoolarr = reply.getJSONArray("list");
                                for (int i = 0; i < schoolarr.length(); i++) {
                                    ObjClass obj = new ObjClass();
                                    JSONObject objjson = schoolarr.getJSONObject(i);
                                    obj.setId(objjson.getInt("id"));
                                    obj.setInfo(objjson.getString("info"));
                                    obj.setLogo(objjson.getString("logo"));
                                    obj.setPrice(objjson.getDouble("price"));
                                    obj.setSchoolid(objjson.getInt("schoolid"));
                                    obj.setTitle(objjson.getString("title"));
                                    obj.setYongjin(objjson.getDouble("yongjin"));
                                    classlist.add(obj);
                                }
                                showlist("请选择课程", null, null, classlist);
                            } else if (kind.equals("addtoschool")) {
                                Toast.makeText(context, "递交驾校成功", Toast.LENGTH_SHORT).show();
                                ((PublicActivity) context).finish();
                            }
                        } else if (code == 2) {
                            Toast.makeText(context, "订单不存在", Toast.LENGTH_SHORT).show();
                        } else if (code == 4) {
                            Toast.makeText(context, "课程不存在", Toast.LENGTH_SHORT).show();
                        } else {
                            // Any other code shows a message chosen by kind: no schools in the
                            // area, no courses at the school, or a failed order.
                            if (kind.equals("getschool")) {
                                Toast.makeText(context, "您所在区域没有合作驾校，请联系当地驾校", Toast.LENGTH_SHORT).show();
                            } else if (kind.equals("getclass")) {
                                Toast.makeText(context, "该驾校尚未发布课程，请联系该驾校", Toast.LENGTH_SHORT).show();
                            } else if (kind.equals("addtoschool")) {
                                Toast.makeText(context, "下单失败，请重试或联系客服", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception ex) {
                    }
                }
            }

            @Override
            public void handlererror() {
            }
        });
    }

    /**
     * Callers pass exactly one non-null list. title is both the dialog heading and the mode key,
     * and the exact strings compared below choose the row text and what a tap does.
     */
    private void showlist(final String title, final ArrayList<AreaObj> areaarr,
                          final ArrayList<ObjSchool> schoolarr, final ArrayList<ObjClass> classarr) {
        // While a dialog is open, further calls do nothing. Each tap handler therefore sets ad to
        // null before it opens the next level.
        if (ad == null) {
            View vp = View.inflate(context, R.layout.picker_listview, null);
            adlistview = (LinearLayout) vp.findViewById(R.id.picker_listview);
            // len is taken from the first non-null list. If all three lists are null, len stays 0
            // and the dialog has no rows.
            int len = 0;
            if (areaarr != null) {
                len = areaarr.size();
            } else if (schoolarr != null) {
                len = schoolarr.size();
            } else if (classarr != null) {
                len = classarr.size();
            }
            for (int i = 0; i < len; i++) {
                LinearLayout list = (LinearLayout) ((PublicActivity) context).getLayoutInflater().inflate(
                        R.layout.item_sel, null);
                TextView itemtxt = (TextView) list.findViewById(R.id.item_sel_txt);
                // The three area titles share one branch because all of them read AreaObj rows
                // from areaarr.
                if (title.equals("请选择省份") || title.equals("请选择城市") || title.equals("请选择区县")) {
                    AreaObj selobj = areaarr.get(i);
                    if (selobj != null) {
                        itemtxt.setText(selobj.getNamestr());
                    }
                } else if (title.equals("请选择驾校")) {
                    ObjSchool selobj = schoolarr.get(i);
                    if (selobj != null) {
                        itemtxt.setText(selobj.getSchoolname());
                    }
                } else if (title.equals("请选择课程")) {
                    ObjClass selobj = classarr.get(i);
                    if (selobj != null) {
                        itemtxt.setText(selobj.getTitle());
                    }
                }
                // The tag stores the row index as an Integer, which the tap handler unboxes to
                // look up the picked object.
                list.setTag(i);
                list.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int selindex = (Integer) v.getTag();
                        // Picking a province stores its name and id and then opens the city level
                        // under it. For example, picking a province whose id is 11 queries
                        // area_table with parentid=11.
                        if (title.equals("请选择省份")) {
                            AreaObj selobj = areaarr.get(selindex);
                            province = selobj.getNamestr();
                            parentid = selobj.getId();
                            ad.dismiss();
                            // ad is cleared before the recursive showlist call so that the guard
                            // lets the next dialog open.
                            ad = null;
                            showlist("请选择城市", his.getarea("select * from area_table where parentid=?",
                                    new String[]{String.valueOf(parentid)}), null, null);
                        } else if (title.equals("请选择城市")) {
                            AreaObj selobj = areaarr.get(selindex);
                            city = selobj.getNamestr();
                            parentid = selobj.getId();
                            ad.dismiss();
                            ad = null;
                            showlist("请选择区县", his.getarea("select * from area_table where parentid=?",
                                    new String[]{String.valueOf(parentid)}), null, null);
                        } else if (title.equals("请选择区县")) {
                            AreaObj selobj = areaarr.get(selindex);
                            area = selobj.getNamestr();
                            parentid = selobj.getId();
                            ad.dismiss();
                            ad = null;
                            // This overwrites the district id stored just above, so the next tap
                            // on the area button starts again from the top level.
                            parentid = 0;
                            arealabel.setText(province + " " + city + " " + area);
                            // The check compares the concatenated names with the distributor's own
                            // region. It only shows a warning and keeps the selection.
                            if (!(province + city + area).equals(
                                    sp.hezuoer.getProvince() + sp.hezuoer.getCity() + sp.hezuoer.getDistrict())) {
                                Toast.makeText(context, "您选择的行政区域不在您的辖区", Toast.LENGTH_SHORT).show();
                            }
                        } else if (title.equals("请选择驾校")) {
                            schoolobj = schoolarr.get(selindex);
                            // a course belongs to its school, so it is picked again
                            classobj = null;
                            classlabel.setText("");
                            yongjinlabel.setText("");
                            ad.dismiss();
                            ad = null;
                            // The school label is set after the course fields are cleared, so the
                            // screen never pairs a new school with the old course.
                            schoollabel.setText(schoolobj.getSchoolname());
                        } else if (title.equals("请选择课程")) {
                            classobj = classarr.get(selindex);
                            ad.dismiss();
                            ad = null;
                            classlabel.setText(classobj.getTitle());
                            // The commission is a double appended directly to the text, so 12.5
                            // shows as "12.5" and 100 shows as "100.0".
                            yongjinlabel.setText("驾校返俑：" + classobj.getYongjin() + "元");
                        }
                    }
                });

                // Rows are added in list order, so the tag index lines up with the position in the
                // list passed in.
                adlistview.addView(list);
            }
            // Not cancelable while it has rows, so it closes through a row tap, which also resets
            // ad. A dialog with no rows closes with back, which resets ad as well.
            ad = new AlertDialog.Builder(context).setTitle(title).setView(vp).show();
            ad.setCancelable(len == 0);
            // Whenever the dialog is cancelled, this clears ad so that a later showlist call can
            // build a new picker.
            ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    ad = null;
                }
            });
        }
    }

}
