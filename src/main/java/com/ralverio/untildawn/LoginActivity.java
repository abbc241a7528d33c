/*
 * Drives the companion login and game connect flow for a Unity activity. The constructor registers
 * with the CompanionActivity, and showSENLogin binds the companion service. The bind result comes
 * back through onActivityResult, which sets client info and asks to connect to and start the game
 * with the listed title IDs. A successful connect switches the activity to the game at the
 * returned IP address. Disconnects, from the service result or the handler, are sent to the Unity
 * object MobileBridge.
 */
package com.ralverio.untildawn;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.ralverio.companionutil.CompanionUtilException;
import com.ralverio.companionutil.CompanionUtilInitialInfo;
import com.ralverio.companionutil.CompanionUtilInitialInfoException;
import com.ralverio.companionutil.CompanionUtilManager;
import com.ralverio.companionutil.CompanionUtilServerData;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;

public class LoginActivity implements CompanionInterface {

    private static final String TAG = "CompanionInterface";

    private final String CLIENT_ID = "YOUR_CLIENT_ID";
    private final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

    private static final int REQUEST_CODE_OFFSET = 255;
    /**
     * Each request code is 255 plus a base, e.g. 255 + 259 = 514 for bind. The manager is built
     * with the same offset, and onActivityResult matches on these sums.
     */
    private static final int REQUEST_CONNECT_AND_START_GAME = REQUEST_CODE_OFFSET + 256;
    private static final int REQUEST_DISCONNECT = REQUEST_CODE_OFFSET + 258;
    private static final int REQUEST_BIND_SERVICE = REQUEST_CODE_OFFSET + 259;
    private static final int REQUEST_UNBIND_SERVICE = REQUEST_CODE_OFFSET + 260;

    private CompanionUtilManager mCompanionManager;
    private MyHandler mHandler;
    private Activity mActivity;

    /**
     * All six IDs, in this order, go into the list given to connectAndStartGame.
     */
    protected static final String[] GAME_TITLE_ID = {
            "CUSA00359_00",
            "CUSA01913_00",
            "CUSA00194_00",
            "CUSA01423_00",
            "CUSA00902_00",
            "CUSA02636_00"
    };

    /**
     * The activity must be a CompanionActivity, or the cast that registers this client throws.
     */
    public LoginActivity(Activity currentActivity) {
        Log.d("AD",	"LoginActivity(" + currentActivity + ")");
        mActivity = currentActivity;
        ((CompanionActivity) currentActivity).SetLoginClient(this);
    }
    
    public String getActivityCacheDir() {
        File cacheDir = mActivity.getCacheDir();
        String path = cacheDir.getPath();
        return path;
    }
    
    public void showSENLogin() {      
        // Each call builds a new manager, sets its broadcast address from the activity's Wi-Fi and
        // starts a new bind.
        mCompanionManager = new CompanionUtilManager(REQUEST_CODE_OFFSET);
        CompanionUtilManager.mBroadCastAddress = CompanionUtilManager.getWifiBroadcastAddress(mActivity);

        // Prepares a Looper for this thread if it has none, before the handler below is built.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }

        mHandler = new MyHandler(mActivity);
        mCompanionManager.bindService(mActivity, mHandler);
    }

    /**
     * Runs the same setup as a successful bind result, but at once and without checking any bind
     * result; other CompanionUtilExceptions are ignored here.
     */
    public void DebugWebView()
    {
        try {
            CompanionUtilInitialInfo initialInfo = new CompanionUtilInitialInfo();
            initialInfo.setClientId(CLIENT_ID);
            initialInfo.setClientSecret(CLIENT_SECRET);
            initialInfo.setServer(0);
            mCompanionManager.setInitialInfo(initialInfo);
        } catch (CompanionUtilInitialInfoException e) {
            LogUtil.e(TAG, "setInitailInfo() already called");
        } catch (CompanionUtilException e) {
        }
        ArrayList<String> titleIdList = new ArrayList<String>();
        titleIdList.add(GAME_TITLE_ID[0]);
        titleIdList.add(GAME_TITLE_ID[1]);
        titleIdList.add(GAME_TITLE_ID[2]);
        titleIdList.add(GAME_TITLE_ID[3]);
        titleIdList.add(GAME_TITLE_ID[4]);
        titleIdList.add(GAME_TITLE_ID[5]);
        mCompanionManager.connectAndStartGame(titleIdList);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_BIND_SERVICE:
                // For bind, unbind and disconnect the result is an Integer compared with
                // RESULT_OK; for connect it is server data.
                Integer errorOfBind = (Integer) mCompanionManager.getResult(requestCode, resultCode,
                        data);
                LogUtil.d(TAG, "REQUEST_BIND_SERVICE:" + errorOfBind.intValue());
                // Only RESULT_OK goes on to set the client info and start the game connect.
                if (errorOfBind.intValue() == Activity.RESULT_OK) {
                    try {
                        CompanionUtilInitialInfo initialInfo = new CompanionUtilInitialInfo();
                        initialInfo.setClientId(CLIENT_ID);
                        initialInfo.setClientSecret(CLIENT_SECRET);
                        initialInfo.setServer(0);
                        mCompanionManager.setInitialInfo(initialInfo);
                    } catch (CompanionUtilInitialInfoException e) {
                        LogUtil.i(TAG, "setInitailInfo() already called");
                    } catch (CompanionUtilException e) {
                        LogUtil.e(TAG, "setInitialInfo() error: " + e.getMessage());
                    }
                    ArrayList<String> titleIdList = new ArrayList<String>();
                    titleIdList.add(GAME_TITLE_ID[0]);
                    titleIdList.add(GAME_TITLE_ID[1]);
                    titleIdList.add(GAME_TITLE_ID[2]);
                    titleIdList.add(GAME_TITLE_ID[3]);
                    titleIdList.add(GAME_TITLE_ID[4]);
                    titleIdList.add(GAME_TITLE_ID[5]);
                    mCompanionManager.connectAndStartGame(titleIdList);
                }
                break;
            case REQUEST_UNBIND_SERVICE:
                Integer errorOfUnbind = (Integer) mCompanionManager.getResult(requestCode,
                        resultCode, data);
                LogUtil.d(TAG, "REQUEST_UNBIND_SERVICE:" + errorOfUnbind.intValue());
                break;
            case REQUEST_CONNECT_AND_START_GAME:
                CompanionUtilServerData serverData = (CompanionUtilServerData) mCompanionManager
                        .getResult(requestCode, resultCode, data);
                LogUtil.d(TAG, "REQUEST_CONNECT_AND_START_GAME:" + serverData);
                // Only an error value of RESULT_OK switches to the game activity, using the returned
                // IP address.
                if (serverData.getError() == Activity.RESULT_OK) {
                    ((CompanionActivity) mActivity).SwitchToGameActivity(serverData.getIpAddress());
                }
                break;
            case REQUEST_DISCONNECT:
                Integer errorOfDisconnect = (Integer) mCompanionManager.getResult(requestCode,
                        resultCode, data);
                LogUtil.d(TAG, "REQUEST_DISCONNECT:" + errorOfDisconnect.intValue());
                // Any disconnect result, whatever its value, sends EVENT_SENLogin_Disconnect to
                // MobileBridge with an empty message.
                UnityPlayer.UnitySendMessage("MobileBridge", "EVENT_SENLogin_Disconnect", "");    
                break;
                
            default:
                break;
        }
    }

    /**
     * Only message 512 is acted on, sending the same disconnect event to Unity; all others are
     * ignored.
     */
    private static class MyHandler extends ReceiveHandler {

        public MyHandler(Activity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 512:
                    UnityPlayer.UnitySendMessage("MobileBridge", "EVENT_SENLogin_Disconnect", "");    
                    break;
                default:
                    break;
            }
        }
    }
}
