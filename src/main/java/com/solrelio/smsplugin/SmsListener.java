/*
 * Turns SMS broadcasts into DOM CustomEvents inside one webview. An incoming message is parsed
 * into a JSON object, a delivery report carries the recipient number, and failure result codes
 * produce an error event. The page sets the three event names through the setters. Until a name is
 * set, the matching event is dropped. Each event is sent as a script posted to the main thread.
 */
package com.solrelio.smsplugin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;

import com.solrelio.plugininterfaceslib.interfaces.IWebviewWrapper;

import java.util.Date;

import org.json.JSONObject;

public class SmsListener extends BroadcastReceiver {

    private IWebviewWrapper m_webview;
    /**
     * Null until the page sets it; dispatch skips null or empty names.
     */
    private String m_onReceivedSmsJavaScriptEventName = null;
    private String m_onErrorSmsJavaScriptEventName;
    private String m_onDeliveredSmsJavaScriptEventName;

    public SmsListener(IWebviewWrapper webview) {
        m_webview = webview;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Any result other than RESULT_OK, whether listed below or not, produces the error event.
        switch (getResultCode()) {
            case Activity.RESULT_OK:
                if (action.equals("android.provider.Telephony.SMS_RECEIVED")) {

                    JSONObject smsJSON = new JSONObject();
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        try {
                            // Each entry of "pdus" is one raw PDU, and a long message arrives
                            // split across several of them.
                            Object[] pdusObj = (Object[]) bundle.get("pdus");
                            if (pdusObj != null) {
                                StringBuilder fullBody = new StringBuilder();
                                for (int i = 0; i < pdusObj.length; i++) {
                                    SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                                    String phoneNumber = currentMessage.getDisplayOriginatingAddress();
                                    String messageBody = currentMessage.getDisplayMessageBody();
                                    // These fields are overwritten for each part. The final JSON
                                    // holds the last part's sender, the bodies of all parts joined
                                    // in order, and the time of reception rather than the send
                                    // time.
                                    smsJSON.put("phoneNumber", phoneNumber);
                                    fullBody.append(messageBody);
                                    smsJSON.put("message", fullBody.toString());
                                    smsJSON.put("date", new Date().getTime());
                                }
                            }
                        } catch (Exception e) {
                            // A PDU that fails to parse stops the loop, but the event is still
                            // dispatched with whatever fields were already set.
                            e.printStackTrace();
                        }
                    }

                    String eventDetail = smsJSON != null ? smsJSON.toString() : null;
                    dispatchJavascriptEvent(context, m_onReceivedSmsJavaScriptEventName, eventDetail);

                } else if (action.equals("sms_delivered")) {
                    // SmsManager.sendMessage puts this extra on the delivery intent under the same
                    // key.
                    String phoneNumber = intent.getStringExtra("phoneNumber");
                    // The detail is a JavaScript object literal, and quote turns the number into a
                    // JSON string so the literal stays valid.
                    dispatchJavascriptEvent(context, m_onDeliveredSmsJavaScriptEventName,
                            "{message:'Sms is delivered successfully', phoneNumber:" + JSONObject.quote(phoneNumber) + "}");
                }
                break;
            case Activity.RESULT_CANCELED:
            case android.telephony.SmsManager.RESULT_ERROR_GENERIC_FAILURE:
            case android.telephony.SmsManager.RESULT_ERROR_RADIO_OFF:
            case android.telephony.SmsManager.RESULT_ERROR_NULL_PDU:
            case android.telephony.SmsManager.RESULT_ERROR_NO_SERVICE:
                // The detail is a JavaScript string literal. The Java escape yields \' so the
                // apostrophe does not end the literal.
                dispatchJavascriptEvent(context, m_onErrorSmsJavaScriptEventName,
                        "'Sms isn\\'t delivered'");
                break;
            default:
                dispatchJavascriptEvent(context, m_onErrorSmsJavaScriptEventName,
                        "'Sms isn\\'t delivered'");
                break;
        }
    }

    public void setReceivedSmsJavaScriptEventName(String eventName) {
        m_onReceivedSmsJavaScriptEventName = eventName;
    }

    public void setErrorJavaScriptEventName(String eventName) {
        m_onErrorSmsJavaScriptEventName = eventName;
    }

    public void setDeliveredSmsJavaScriptEventName(String eventName) {
        m_onDeliveredSmsJavaScriptEventName = eventName;
    }

    /**
     * Builds a self-invoking script that dispatches a CustomEvent on document. Detail is inserted
     * as raw JavaScript, so it must already be a valid expression such as JSON text or a quoted
     * string. For example, name smsReceived with detail {"message":"hi"} produces "(function(){var
     * event = new CustomEvent('smsReceived', {detail: {"message":"hi"}});
     * document.dispatchEvent(event);})()". The script is posted to the main looper, so
     * sendJSCommand runs on the main thread.
     */
    private void dispatchJavascriptEvent(Context context, final String javaScriptEventName,
                                         final String detail) {
        if (javaScriptEventName != null && !javaScriptEventName.isEmpty()) {
            try {
                Handler mainHandler = new Handler(context.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        String script =
                                "(function(){var event = new CustomEvent('"
                                        + javaScriptEventName
                                        + "', {detail: "
                                        + detail
                                        + "}); document.dispatchEvent(event);})()";
                        m_webview.sendJSCommand(script);
                    }
                };
                mainHandler.post(myRunnable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
