/*
 * Sends one text message or an ordered list of them, but only after a form POST answers "ok"; that
 * reply also adds the message count to a stored counter and updates the status text views passed
 * in. A constructor stores the views and flags and starts an SMSSync task for the first number,
 * whose onPostExecute sends that first message through sendSMS. The sent-status receiver then
 * walks the queued rest one at a time, so each further message leaves only after the previous
 * one's sent broadcast. Both receivers are registered on the first send and released once the
 * queue is used up.
 */
package com.veldavia.sinkirupang.p1.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.telephony.SmsManager;
import android.widget.TextView;
import android.widget.Toast;

import com.veldavia.sinkirupang.p1.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class SendSMS {

    /**
     * Activity that registers and unregisters both receivers and supplies the preferences and
     * localized strings.
     */
    Activity act;
    TextView protector1_sms, protector2_sms, protector3_sms;
    TextView service_tab_emergency_text, service_sms;
    /**
     * Entries after the first one of a list constructor, each a map with keys phoneNumber and
     * message; it stays null for the single-message constructors, and the sent receiver reads it
     * only when onlyOne is false.
     */
    ArrayList<HashMap<String, String>> smsHm;
    /**
     * Index in smsHm of the next queued entry to send; it rises by one per successful send and
     * steps back by one after a failed one.
     */
    int sendInt = 0;
    /**
     * Number and text of the single message or of the list's first entry; a failed send of that
     * message is repeated from these.
     */
    String pn, m;
    /**
     * When true the queue is never read: the first successful sent broadcast unregisters both
     * receivers, and failures resend pn and m.
     */
    boolean onlyOne;
    /**
     * When true, a successful server reply also rewrites service_sms with the month and running
     * count; only the constructors taking j can set it.
     */
    boolean joy = false;
    /**
     * Keeps sendSMS from registering the receivers again on later sends by this instance.
     */
    boolean registered = false;
    int length;
    /**
     * Gets the SMS_SENT broadcast for every message this instance sends and picks what to send
     * next from its result code.
     */
    private BroadcastReceiver sentRec = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            switch (getResultCode()) {
                case Activity.RESULT_OK: {

                    if (!onlyOne) {

                        // Example with a three-entry list: smsHm holds entries 1 and 2; after
                        // entry 0 goes out, sendInt 0 sends smsHm[0] and becomes 1, the next
                        // success sends smsHm[1] and makes it 2, and the third success finds 2 not
                        // below 2 and falls through to unregister.
                        if (sendInt < smsHm.size()) {
                            sendSMS(smsHm.get(sendInt).get("phoneNumber"), smsHm.get(sendInt).get("message"));
                            sendInt++;
                            break;
                        }

                    }

                    // the last message is sent: release the receivers
                    act.unregisterReceiver(sentRec);
                    act.unregisterReceiver(deliverRec);
                    break;
                }
                default: {

                    // Example: when smsHm[1] fails, sendInt is already 2; stepping back to 1 makes
                    // the queue branch pick smsHm[1] again the next time it runs.
                    if (!onlyOne && sendInt > 0) {

                        // step back and re-trigger the sent receiver to retry
                        sendInt--;
                        Intent in = new Intent();
                        in.setAction("SMS_SENT");
                        // The broadcast goes to sentRec itself, which is still registered at this
                        // point.
                        act.sendBroadcast(in);

                    } else {
                        // a single message, or the first of a list, which is sent outside the queue
                        sendSMS(pn, m);
                    }


                    break;
                }

            }


        }
    };
    /**
     * Private preferences holding phoneNo, local_SMS_Count and localMonth; the editor is created
     * once per instance and committed in onPostExecute.
     */
    SharedPreferences share;
    SharedPreferences.Editor edit;
    /**
     * Gets SMS_DELIVERED; both outcomes are ignored, so delivery has no effect on the queue or the
     * counter.
     */
    private BroadcastReceiver deliverRec = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            switch (getResultCode()) {
                case Activity.RESULT_OK: {
                    break;
                }
                default: {

                    break;
                }

            }


        }
    };

    /**
     * Single message reported to the emergency text and up to three protector views; a null number
     * starts nothing, so no SMS is sent and no receiver is registered.
     */
    public SendSMS(Activity context, String phoneNumber, String message, boolean o, TextView service_tab_emergency_tex,
                   TextView protector1, TextView protector2, TextView protector3) {

        act = context;
        share = act.getSharedPreferences("com.veldavia.sinkirupang.p1", act.MODE_PRIVATE);
        edit = share.edit();
        protector1_sms = protector1;
        protector2_sms = protector2;
        protector3_sms = protector3;


        onlyOne = o;
        pn = phoneNumber;
        m = message;
        service_tab_emergency_text = service_tab_emergency_tex;


        if (phoneNumber != null)
            new SMSSync(phoneNumber, 1, message).execute();

    }

    /**
     * Single-message variant that updates service_sms with the monthly count when j is true; the
     * protector views stay null and are skipped.
     */
    public SendSMS(Activity context, String phoneNumber, String message, boolean o, boolean j, TextView ss, int leng,
                   TextView service_tab_emergency_tex) {

        act = context;
        share = act.getSharedPreferences("com.veldavia.sinkirupang.p1", act.MODE_PRIVATE);
        edit = share.edit();

        onlyOne = o;
        pn = phoneNumber;
        m = message;
        joy = j;
        this.service_sms = ss;
        length = leng;
        service_tab_emergency_text = service_tab_emergency_tex;


        if (phoneNumber != null)
            new SMSSync(phoneNumber, 1, message).execute();

    }

    /**
     * List variant: entry 0 is sent first and entries 1 onward are copied into smsHm in order; the
     * list needs at least one element, since get(0) is read without a check.
     */
    public SendSMS(Activity context, ArrayList<HashMap<String, String>> _smsHm, boolean o,
                   TextView service_tab_emergency_tex, TextView protector1, TextView protector2, TextView protector3) {

        act = context;
        share = act.getSharedPreferences("com.veldavia.sinkirupang.p1", act.MODE_PRIVATE);
        edit = share.edit();
        protector1_sms = protector1;
        protector2_sms = protector2;
        protector3_sms = protector3;
        onlyOne = o;
        service_tab_emergency_text = service_tab_emergency_tex;
        String phoneNumber = _smsHm.get(0).get("phoneNumber");
        String message = _smsHm.get(0).get("message");
        pn = phoneNumber;
        m = message;
        MyLog.d("phoneNumber11111111111111111111111111", phoneNumber);

        // the first entry is sent right away, the rest are queued
        smsHm = new ArrayList<HashMap<String, String>>();
        for (int i = 1; i < _smsHm.size(); i++) {
            HashMap<String, String> hm = new HashMap<String, String>();
            hm.put("phoneNumber", _smsHm.get(i).get("phoneNumber"));
            hm.put("message", _smsHm.get(i).get("message"));

            smsHm.add(hm);
        }


        if (phoneNumber != null)
            new SMSSync(phoneNumber, _smsHm.size(), message).execute();

    }


    /**
     * List variant that reports through service_sms instead of the protector views; it queues the
     * entries the same way as the one above.
     */
    public SendSMS(Activity context, ArrayList<HashMap<String, String>> _smsHm, boolean o, boolean j, TextView ss,
                   int leng, TextView service_tab_emergency_tex) {

        act = context;
        joy = j;
        this.service_sms = ss;
        length = leng;

        share = act.getSharedPreferences("com.veldavia.sinkirupang.p1", act.MODE_PRIVATE);
        edit = share.edit();

        onlyOne = o;
        service_tab_emergency_text = service_tab_emergency_tex;
        String phoneNumber = _smsHm.get(0).get("phoneNumber");
        String message = _smsHm.get(0).get("message");
        pn = phoneNumber;
        m = message;
        MyLog.d("phoneNumber11111111111111111111111111", phoneNumber);

        // the first entry is sent right away, the rest are queued
        smsHm = new ArrayList<HashMap<String, String>>();
        for (int i = 1; i < _smsHm.size(); i++) {
            HashMap<String, String> hm = new HashMap<String, String>();
            hm.put("phoneNumber", _smsHm.get(i).get("phoneNumber"));
            hm.put("message", _smsHm.get(i).get("message"));

            smsHm.add(hm);
        }


        if (phoneNumber != null)
            new SMSSync(phoneNumber, _smsHm.size(), message).execute();

    }

    /**
     * Hands one message to the platform SmsManager with pending broadcasts for sent and delivered;
     * the sent broadcast is what moves sentRec on to the next entry.
     */
    private void sendSMS(String phonenumber, String message) {

        String SENT = "SMS_SENT";
        String DELIVERED = "SMS_DELIVERED";

        PendingIntent sentPI = PendingIntent.getBroadcast(act, 0,
                new Intent(SENT), 0);

        PendingIntent deliveredPI = PendingIntent.getBroadcast(act, 0,
                new Intent(DELIVERED), 0);

        if (!registered) {
            registered = true;

            //---when the SMS has been sent---
            act.registerReceiver(sentRec, new IntentFilter(SENT));

            //---when the SMS has been delivered---
            act.registerReceiver(deliverRec, new IntentFilter(DELIVERED));
        }

        SmsManager sms = SmsManager.getDefault();
        // The number is trimmed before sending, so leading or trailing spaces are dropped.
        sms.sendTextMessage(phonenumber.trim(), null, message, sentPI,
                deliveredPI);
    }


    /**
     * Gates each send on a server reply: doInBackground returns a status string and onPostExecute
     * sends the message to safePhone only when it is "ok".
     */
    public class SMSSync extends AsyncTask<String, Void, String> {

        String safePhone, message;
        /**
         * Number of messages this request stands for, added to local_SMS_Count on success.
         */
        int count;


        public SMSSync(String p, int c, String m) {

            safePhone = p;
            count = c;
            message = m;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... uri) {

            String res = null;
            // With neither mobile data nor Wi-Fi the request is skipped and "network_error" makes
            // onPostExecute show a toast.
            if (!NetworkCheck.Is3GAvailable(act) && !NetworkCheck.IsWifiAvailable(act)) {
                res = "network_error";
            } else {

                DefaultHttpClient httpclient = new DefaultHttpClient();
                httpclient.getParams().setParameter("http.protocol.expect-continue", false);
                httpclient.getParams().setParameter("http.connection.timeout", CommonData.TIME_OUT_LONG);
                httpclient.getParams().setParameter("http.socket.timeout", CommonData.TIME_OUT_LONG);
                httpclient.getParams().setParameter("http.connection-manager.timeout", CommonData.TIME_OUT_LONG);
                httpclient.getParams().setParameter("http.protocol.head-body-timeout", CommonData.TIME_OUT_LONG);

                HttpEntity resEntity = null;
                MyLog.d("url", "https://www.service.example/requestLocalSMS.php");
                HttpPost httppost = new HttpPost("https://www.service.example/requestLocalSMS.php");


                List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();


                // The only form field is the stored phoneNo preference, empty if never saved; the
                // recipient number and the text are not sent.
                nvps.add(new BasicNameValuePair("phone", share.getString("phoneNo", "")));
                MyLog.d("phoneLocalSMS", share.getString("phoneNo", ""));


                try {
                    UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(nvps, "UTF-8");
                    httppost.setEntity(p_entity);
                    HttpResponse response = httpclient.execute(httppost);
                    resEntity = response.getEntity();
                    res = EntityUtils.toString(resEntity);
                    MyLog.e("LOG",
                            "LocalSMS 결과 : "
                                    + res.trim());
                    // Trimming lets a reply with a trailing newline or spaces still equal "ok".
                    res = res.trim();

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure becomes "fail", which onPostExecute only logs, so no SMS is sent
                    // and the counter is unchanged.
                    res = "fail";
                }
                httpclient.getConnectionManager().shutdown();


            }
            return res;
        }

        @Override
        protected void onPostExecute(String result) {

            if (result.equals("ok")) {

                // The counter grows by count, e.g. 4 stored plus a three-entry list gives 7;
                // commit writes it before the text below reads it back.
                edit.putInt("local_SMS_Count", share.getInt("local_SMS_Count", 0) + count);
                edit.commit();

                if (joy) {
                    String mon;
                    // Pads the month to two digits: 3 becomes "03", 11 stays "11".
                    if (share.getInt("localMonth", 0) < 10)
                        mon = "0" + share
                                .getInt("localMonth", 0);

                    else
                        mon = String.valueOf(share
                                .getInt("localMonth", 0));

                    // Text is built from a prefix, the two-digit month, a middle string, the
                    // just-committed count and a suffix, so it shows the updated total.
                    service_sms.setText(CommonData.getLocaleString(act, R.string.message_local_sms2) + mon + CommonData.getLocaleString(act, R.string.message_monthly_accumulate) + share.getInt("local_SMS_Count", 0) + CommonData.getLocaleString(act, R.string.message_affair_used));
                }


                // Each view is optional; a null one is skipped.
                if (service_tab_emergency_text != null) {

                    MyLog.w("문자", CommonData.getLocaleString(act, R.string.j_sms_));
                    service_tab_emergency_text.setText(CommonData.getLocaleString(act, R.string.j_sms_));

                }

                if (protector1_sms != null)
                    protector1_sms.setText(CommonData.getLocaleString(act, R.string.secret_sms_ok_));

                if (protector2_sms != null)
                    protector2_sms.setText(CommonData.getLocaleString(act, R.string.secret_sms_ok_));

                if (protector3_sms != null)
                    protector3_sms.setText(CommonData.getLocaleString(act, R.string.secret_sms_ok_));

                // Sending comes last, after the counter and views are updated; sentRec then takes
                // over the rest of a list.
                sendSMS(safePhone, message);
            } else {


                if (result.equals("network_error"))
                    CommonData.toast(act, CommonData.getLocaleString(act, R.string.network_error), Toast.LENGTH_SHORT);
                else
                    MyLog.d("GPS", "failed");


            }
        }

    }
}
