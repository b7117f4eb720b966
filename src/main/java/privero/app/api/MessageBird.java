/*
 * Sends SMS through the MessageBird REST service and reads the account balance, taking the access
 * key from AppStorage on each call. SendViaMessageBird is the entry point. It fills the {url}
 * placeholder, then either builds a Message for the MessageBird Java client or, when the bypass
 * preference is set, posts a form through SendDirect with OkHttp. After a successful send it calls
 * GetMessageBirdBalance, which rewrites the shared static MessageBird_RemainingBalance text. All
 * methods are static and block the calling thread until the reply arrives.
 */
package privero.app.api;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import app.prefs.AppStorage;

import com.messagebird.MessageBirdClient;
import com.messagebird.MessageBirdServiceImpl;
import com.messagebird.objects.Balance;
import com.messagebird.objects.DataCodingType;
import com.messagebird.objects.Message;
import com.messagebird.objects.MessageResponse;
import com.messagebird.objects.MsgType;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import privero.app.R;
import privero.app.utils.AppLog;

public class MessageBird {
    private static String TAG = "MessageBird";
    /**
     * Balance text starting with two newlines so it can be appended to other text. Both balance
     * methods reset it to N/A first, so a failed lookup never leaves an older amount in place.
     */
    public static String MessageBird_RemainingBalance = "";

    // https://rest.messagebird.com/balance

    public static double GetMessageBirdBalance(boolean isQuiet) {
        MessageBird_RemainingBalance = "\n\nRemaining balance: N/A";

        String access_key = "";

        // load settings prefs
        access_key = AppStorage.getStringPref(R.string.messagebird_api_key);

        String bodyString = "";
        double valToReturn = -999;
        OkHttpClient client = new OkHttpClient();
        try {
            Request request = new Request.Builder()
                    .url("https://rest.messagebird.com/balance?access_key="+ access_key)
                    .method("GET", null)
                    .build();

            // The HTTP status is not checked, so an error body reaches the JSON parsing below and
            // ends as -2 when it has no amount.
            bodyString = client.newCall(request).execute().body().string();

            try {
                JSONObject serverObject = new JSONObject(bodyString);
                double amount = serverObject.getDouble("amount");
                if (serverObject.getString("payment").equalsIgnoreCase("prepaid")) {
                    MessageBird_RemainingBalance = "\n\nRemaining balance: " + amount + " " + serverObject.getString("type");
                }
                valToReturn = amount;
            } catch (JSONException e) {
                if (!isQuiet)
                    AppLog.logError(TAG + "+GetMessageBirdBalance", "JSONException while parsing reply", e);
                valToReturn = -2;
            }
        } catch (IOException e) {
            if (!isQuiet)
                AppLog.logError(TAG + "+GetMessageBirdBalance", "Error on client.newCall", e);
            valToReturn = -1;
        }

        return valToReturn;
    }

    /**
     * Same lookup through the Java client, with every exception caught and logged. Failure returns
     * -1 with the text "Remaining balance: ~NA ". Amount 3.2 of type credits gives "~3.2 credits "
     * and returns 3.2, whatever the payment kind.
     */
    public static double GetMessageBirdBalanceViAPI() {
        MessageBird_RemainingBalance = "\n\nRemaining balance: N/A";

        final MessageBirdServiceImpl messageBirdService = new MessageBirdServiceImpl(AppStorage.getStringPref(R.string.messagebird_api_key));
        final MessageBirdClient messageBirdClient = new MessageBirdClient(messageBirdService);
        double balance = -1;
        String amountString = "NA";
        try {
            Balance b =  messageBirdClient.getBalance();
            amountString = b.getAmount()+" "+ b.getType();
            balance = b.getAmount();
        } catch (Exception e) {
            AppLog.logError(TAG + "+GetMessageBirdBalanceViAPI", "Error while getting MessageBird balance", e);
        }
        MessageBird_RemainingBalance = "\n\nRemaining balance: ~" + amountString +" ";
        AppLog.logInfo(TAG + "+GetMessageBirdBalanceViAPI", "MessageBird balance=" + amountString);

        return balance;
    }

    /**
     * Posts the message as a plain form with the key in the Authorization header. The raw reply
     * body is returned without being parsed; an error status throws with that text.
     */
    public static String SendDirect(String sender, String telNumbers, String fullMessage, String customMessageOnCallBack) throws IOException {
        OkHttpClient client = new OkHttpClient();

        // recipients is sent exactly as given, so a comma-separated list travels as one field
        // instead of being split.
        MultipartBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("recipients", telNumbers)
                .addFormDataPart("originator", sender)
                .addFormDataPart("body", fullMessage)

                .build();
        Request request = new Request.Builder()
                .url("https://rest.messagebird.com/messages")
                .header("Authorization", "AccessKey " + AppStorage.getStringPref(R.string.messagebird_api_key))
                .method("POST", formBody)
                .build();

        Response response = client.newCall(request).execute();
        // The body is read before the status check so the thrown message can carry the server's
        // text.
        String body = response.body().string();
        if (!response.isSuccessful()) throw new IOException("MessageBird " + response.code() + ": " + body);
        return body;
    }

    /**
     * Returns true once either path has accepted the message. It returns false on a missing key or
     * on any error, which is logged.
     */
    public static boolean SendViaMessageBird(String senderID, String telNumbers, String smsMessageTextExample, String smsMessageTextWithPlaceholder, String theURL) {

        final MessageBirdServiceImpl messageBirdService = new MessageBirdServiceImpl(AppStorage.getStringPref(R.string.messagebird_api_key));
        final MessageBirdClient messageBirdClient = new MessageBirdClient(messageBirdService);
        List<BigInteger> recipients;
        String fullMessage = smsMessageTextWithPlaceholder.replace("{url}", theURL);
        AppLog.logInfo(TAG + "+SendViaMessageBird", "SMS snd=" + senderID + " rcp=" + telNumbers + " body=" + fullMessage);

        // if no key set, fail with error
        if (AppStorage.getStringPref(R.string.messagebird_api_key).equalsIgnoreCase("")) {
            AppLog.logError(TAG + "+SendViaMessageBird", "MessageBird API key not set", null);
            return false;
        }

        if (!AppStorage.getBooleanPref(R.string.checkbox_bypass_messagebird_api)) {
            // send via MessageBird API
            MessageResponse messageResponse = null;
            try {
                recipients = new ArrayList<BigInteger>();
                // Comma lists are split and each part trimmed, so "316123, 317456" gives two
                // recipients. A single number is parsed untrimmed. Anything BigInteger cannot
                // parse throws NumberFormatException, and the catch below reports it as a failed
                // send.
                if (telNumbers.contains(",")) {
                    String[] splitted_telephones = telNumbers.split(",");
                    for (String s: splitted_telephones) {
                        recipients.add(new BigInteger(s.trim()));
                    }
                } else {
                    BigInteger recipient1 = new BigInteger(telNumbers);
                    recipients = Arrays.asList(recipient1);
                }


                final Message message = new Message(senderID, fullMessage, recipients);
                message.setType(MsgType.sms);

                message.setDatacoding(DataCodingType.auto);

                messageResponse = messageBirdClient.sendMessage(message);

                AppLog.logInfo(TAG + "+SendViaMessageBird", "Response: " + messageResponse.toString());
                // A response whose string form contains "errors" is turned into an exception, so
                // it is logged and returns false like any other failure.
                if (messageResponse.toString().contains("errors")) {
                    throw new Exception("Response contains errors");
                }

            } catch (Exception e) {
                AppLog.logError(TAG + "+SendViaMessageBird", "Error while sending: " + e.getClass().getName(), e);
                return false;
            }
        } else {
            //MessageBird Bypass Api
            try {
                // theURL is passed as the callback argument. An error reply throws, so the send
                // returns false.
                String bodyString = SendDirect(senderID, telNumbers, fullMessage, theURL);
                AppLog.logInfo(TAG + "+SendViaMessageBird", "SendDirect BypassAPI Response: " + bodyString);
            } catch (Exception e) {
                AppLog.logError(TAG + "+SendViaMessageBird", "Error while sending: " + e.getClass().getName(), e);
                return false;
            }
        }

        // Refreshes the balance text after each successful send. Errors are logged and the
        // returned amount is ignored, so it never changes the result.
        GetMessageBirdBalance(false);

        return true;

    }
}
