package sw.programme.endecloud.task;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import sw.programme.endecloud.listener.AgilityProcessingEventListener;
import sw.programme.endecloud.model.AgilityData;
import sw.programme.endecloud.util.PrefsUtil;

/**
 * The Task class to process the stored agility data.
 */
public class AgilityDataProcessingTask implements Runnable {

    /**
     * LOG prefix
     */
    private static final String TAG = "EnDeCloudAgilityData";


    /**
     * Context
     */
    private final Context context;


    /**
     * The Event object to receive the data processing event
     */
    private final AgilityProcessingEventListener eventListener;


    /**
     * Constructor
     * @param context Context
     * @param eventListener The Event object to receive the data processing event.
     */
    public AgilityDataProcessingTask(Context context, AgilityProcessingEventListener eventListener) {
        this.context = context;
        this.eventListener = eventListener;
    }


    /**
     * Entry method to start the task.
     */
    @Override
    public void run() {
        try {
            // If this returns null, isEmpty throws and the catch block logs the exception.
            String strAgilityData = PrefsUtil.getAgilityData(context);

            if (strAgilityData.isEmpty()) {
                Log.d(TAG, "Agility data is empty. Nothing to process.");
                return;
            }

            // Malformed JSON throws and is caught below, while a JSON null literal yields null
            // instead.
            AgilityData agilityData = new Gson().fromJson(strAgilityData, AgilityData.class);

            if (null == agilityData) {
                Log.e(TAG, "Invalid agility data (" + strAgilityData + ")");
                return;
            }

            // The listener is notified only when one was supplied and the data parsed to an
            // object.
            if (null != eventListener) {
                eventListener.onAgilityDataProcessingStarted(agilityData);
            }
        } catch (Exception ex) {
            Log.e(TAG,ex.toString());
            ex.printStackTrace();
        }
    }
}
