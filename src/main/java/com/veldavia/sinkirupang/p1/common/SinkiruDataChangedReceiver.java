/*
 * Uploads stored GPS records to a server one at a time whenever its broadcast arrives. onReceive
 * reads the record selected with 1 from the local database and starts a GPSSync task; each task
 * posts that record's fields, deletes it on an "ok" reply and then starts a task for the record
 * selected with its index plus one. The chain stops at the first reply other than "ok", leaving
 * that record stored, or when no next record comes back.
 */
package com.veldavia.sinkirupang.p1.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;

import com.veldavia.sinkirupang.p1.db.DatabaseHandler;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class SinkiruDataChangedReceiver extends BroadcastReceiver {

    /**
     * Context and database handler from the latest onReceive; the tasks keep using them after
     * onReceive has returned.
     */
    Context con;
    DatabaseHandler dh;

    @Override
    public void onReceive(Context context, Intent intent) {
        con = context;
        dh = DatabaseHandler.open(context);
        // Column order matters: column 0 becomes idx, columns 1 to 10 the posted fields in
        // constructor order, and column 11 the index used for deleting and for finding the next
        // record.
        Cursor c = dh.selectTBL_GPS(1);
        // An empty result starts nothing, and the cursor is closed either way.
        if (c.moveToFirst())
            new GPSSync(c.getInt(0), c.getString(1), c.getString(2), c.getString(3),
                    c.getString(4), c.getString(5), c.getString(6), c.getString(7),
                    c.getString(8), c.getString(9), c.getString(10), c.getInt(11)).execute();
        c.close();
    }

    public class GPSSync extends AsyncTask<String, Void, String> {

        String phone, state, latitude, longitude, year, month, day, hour, minute, second;
        /**
         * Record key passed to deleteTBL_GPS and, plus one, to the next selectTBL_GPS; idx only
         * appears in the log line.
         */
        int index;
        int idx;

        public GPSSync(int id, String phone, String state, String latitude, String longitude,
                       String year, String month, String day, String hour, String minute, String second,
                       int _index) {
            this.idx = id;
            this.phone = phone;
            this.state = state;
            this.latitude = latitude;
            this.longitude = longitude;
            this.year = year;
            this.month = month;
            this.day = day;
            this.hour = hour;
            this.minute = minute;
            this.second = second;
            this.index = _index;
        }

        @Override
        protected void onPreExecute() {


        }

        @Override
        protected String doInBackground(String... uri) {

            String res = null;
            // No network gives "network_error", which like every other non-"ok" result leaves the
            // record in the database.
            if (!NetworkCheck.Is3GAvailable(con) && !NetworkCheck.IsWifiAvailable(con)) {
                res = "network_error";
            } else {


                DefaultHttpClient httpclient = new DefaultHttpClient();
                httpclient.getParams().setParameter(
                        "http.protocol.expect-continue", false);
                httpclient.getParams().setParameter(
                        "http.connection.timeout", CommonData.TIME_OUT_LONG);
                httpclient.getParams().setParameter("http.socket.timeout",
                        CommonData.TIME_OUT_LONG);
                httpclient.getParams().setParameter(
                        "http.connection-manager.timeout", CommonData.TIME_OUT_LONG);
                httpclient.getParams().setParameter(
                        "http.protocol.head-body-timeout", CommonData.TIME_OUT_LONG);

                HttpEntity resEntity = null;

                MyLog.d("url", "https://www.service.example/registerGPS.php");
                HttpPost httppost = new HttpPost("https://www.service.example/registerGPS.php");

                List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();

                // Ten form fields, sent exactly as the strings read from the cursor.
                nvps.add(new BasicNameValuePair("phone", phone));
                nvps.add(new BasicNameValuePair("state", state));
                nvps.add(new BasicNameValuePair("latitude", latitude));
                nvps.add(new BasicNameValuePair("longitude", longitude));
                nvps.add(new BasicNameValuePair("year", year));
                nvps.add(new BasicNameValuePair("month", month));
                nvps.add(new BasicNameValuePair("day", day));
                nvps.add(new BasicNameValuePair("hour", hour));
                nvps.add(new BasicNameValuePair("minute", minute));
                nvps.add(new BasicNameValuePair("second", second));

                MyLog.d("phone", phone);
                MyLog.d("state", state);
                MyLog.d("latitude", latitude);
                MyLog.d("longitude", longitude);
                MyLog.d("year", year);
                MyLog.d("month", month);
                MyLog.d("day", day);
                MyLog.d("hour", hour);
                MyLog.d("minute", minute);
                MyLog.d("second", second);


                try {
                    UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(nvps,
                            "UTF-8");
                    httppost.setEntity(p_entity);
                    HttpResponse response = httpclient.execute(httppost);
                    resEntity = response.getEntity();
                    res = EntityUtils.toString(resEntity);
                    MyLog.e("LOG",
                            "GPS Connectify " + idx + " 결과 : "
                                    + res.trim());
                    // Trimming lets a reply with a trailing newline still equal "ok".
                    res = res.trim();

                } catch (ConnectTimeoutException e) {
                    e.printStackTrace();
                    res = "timeout";
                } catch (SocketTimeoutException ee) {
                    ee.printStackTrace();
                    res = "timeout";
                } catch (Exception eee) {
                    eee.printStackTrace();
                    res = "catch";
                }
                httpclient.getConnectionManager().shutdown();
            }

            return res;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.equals("ok")) {
                MyLog.d("GPS", "completed GPS saved");

                // The record is deleted only after the server accepted it, so a failed upload
                // starts again from this record on a later broadcast.
                dh.deleteTBL_GPS(index);


            } else {

                // Every non-"ok" result ends here the same way: nothing is deleted and no further
                // task starts.
                if (result.equals("network_error"))
                    ;
                else if (result.equals("timeout"))
                    ;
                else
                    ;
                return;
            }

            // continue with the next stored GPS record
            Cursor gpsCursor;
            // Example: after index 5 is accepted the chain looks up 6; if that lookup returns no
            // rows, the chain ends.
            gpsCursor = dh.selectTBL_GPS(index + 1);

            if (gpsCursor.getCount() > 0) {
                if (gpsCursor.moveToFirst()) {

                    // Each new task starts only from the previous one's onPostExecute, so this
                    // chain has at most one upload in flight.
                    new GPSSync(gpsCursor.getInt(0), gpsCursor.getString(1),
                            gpsCursor.getString(2), gpsCursor.getString(3),
                            gpsCursor.getString(4), gpsCursor.getString(5),
                            gpsCursor.getString(6), gpsCursor.getString(7),
                            gpsCursor.getString(8), gpsCursor.getString(9),
                            gpsCursor.getString(10), gpsCursor.getInt(11)).execute();


                }
            }
            gpsCursor.close();
        }

    }

}
