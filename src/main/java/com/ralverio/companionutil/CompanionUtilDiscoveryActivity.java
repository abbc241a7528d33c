/*
 * Lists servers reported by the bound session service and returns the chosen one to the caller as
 * a "ServerData" extra. After binding, the activity registers itself as callback and sends command
 * 21; the service then reports events through onResultReady, whose codes 9, 10 and 11 are
 * forwarded as messages to a handler that adds, removes or redraws adapter entries on the thread
 * the handler was created on. The activity finishes through an item click, a newly added server
 * whose GUID matches the stored connected device, the cancel button, event 19, or the network
 * error dialog. Each ending path except event 19 sets a result whose ServerData item carries its
 * own error code.
 */
package com.ralverio.companionutil;

import android.app.ListActivity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CompanionUtilDiscoveryActivity extends ListActivity implements
        ICompanionUtilSessionServiceCallback {
    private static final String TAG = CompanionUtilDiscoveryActivity.class.getSimpleName();

    /**
     * Set when the service connects and cleared to null after unbinding, so every use checks it
     * first.
     */
    private ICompanionUtilSessionService mSessionServiceIf = null;
    private ArrayList<CompanionUtilServerData> mList = null;
    private CompanionUtilServerListAdapter mAdapter = null;
    /**
     * Set only by onListItemClick, just before finish(), to tell onPause which way the activity is
     * closing.
     */
    private boolean mIsItemClicked = false;
    private static final int MSG_ADD_SERVER = 0;
    private static final int MSG_DELETE_SERVER = 1;
    private static final int MSG_CHANGE_SERVER = 2;
    private CompanionUtilDiscoveryHandler handler;

    private Button mButtonCancel;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, CompanionUtilSessionService.class);
        // BIND_AUTO_CREATE starts the service if needed; the service interface is only usable once
        // mConnection.onServiceConnected has run, later than onCreate.
        bindService(intent, mConnection, Service.BIND_AUTO_CREATE);
        handler = new CompanionUtilDiscoveryHandler(this);
        // The title must be removed before updateView calls setContentView, or Android rejects the
        // window feature request.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The list is created once here and survives later updateView calls, which wrap it in a
        // new adapter.
        mList = new ArrayList<CompanionUtilServerData>();
        updateView();
    }

    /**
     * Rebuilding the content view on a configuration change keeps the discovered servers, because
     * the new adapter wraps the same mList.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        CompanionUtilLogUtil.d(TAG, "onConfigurationChanged");
        updateView();
    }

    private void updateView() {
        setContentView(getResources().getIdentifier(
                "com_ralverio_companionutil_layout_activity_discovery", "layout",
                getPackageName()));

        // The adapter is replaced each time, so mAdapter always refers to the one currently
        // attached to the list.
        mAdapter = new CompanionUtilServerListAdapter(this, getResources().getIdentifier(
                "com_ralverio_companionutil_layout_column", "layout", getPackageName()), mList);
        setListAdapter(mAdapter);

        mButtonCancel = (Button)findViewById(getResources().getIdentifier(
                "com_ralverio_companionutil_id_discovery_cancel_button", "id", getPackageName()));
        mButtonCancel.setOnClickListener(new onButtonCancelClick());
    }


    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service reference is stored even without Wi-Fi, so that onPause and onDestroy
            // unbind; no callback is registered then, and only the error dialog follows.
            mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder)service).getService();
            if (!isNetworkConnected(CompanionUtilDiscoveryActivity.this)) {
                showNetworkErrorDialog();
            } else {
                CompanionUtilLogUtil.d(TAG, "onServiceConnected");
                mSessionServiceIf.registerCallback(CompanionUtilDiscoveryActivity.this);
                // A null result is treated as success; only a first element equal to "false"
                // undoes the registration and shows the error dialog.
                String result[] = mSessionServiceIf.serviceCommand( 21, null);
                if( result!=null && result[0].equals("false") ) {
                    mSessionServiceIf.unregisterCallback(CompanionUtilDiscoveryActivity.this);
                    showNetworkErrorDialog();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");
            // The null check avoids unregistering twice when onPause or onDestroy has already
            // cleared the reference.
            if (mSessionServiceIf != null) {
                mSessionServiceIf.unregisterCallback(CompanionUtilDiscoveryActivity.this);
                mSessionServiceIf = null;
            }
        }
    };


    @Override
    protected void onPause() {
        super.onPause();
        // Command 22 is sent on every pause except after a list item was chosen, since
        // onListItemClick sets mIsItemClicked just before finish().
        if (!mIsItemClicked) {
            if (mSessionServiceIf != null) {
                mSessionServiceIf.serviceCommand( 22, null);
            }
        }
        // When the activity is finishing, unbinding happens here so that onDestroy finds the
        // reference already null and skips it.
        if (isFinishing()) {
            if (mSessionServiceIf != null) {
                mSessionServiceIf.unregisterCallback(this);
                unbindService(mConnection);
                mSessionServiceIf = null;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mSessionServiceIf != null) {
            // Entries already shown are cleared before command 21 is sent again, so the list
            // refills only from events that arrive after resuming.
            mAdapter.clear();
            mSessionServiceIf.serviceCommand( 21, null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CompanionUtilLogUtil.d(TAG, "onDestroy");
        if (mSessionServiceIf != null) {
            mSessionServiceIf.unregisterCallback(this);
            unbindService(mConnection);
            mSessionServiceIf = null;
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View v, int position, long id) {
        super.onListItemClick(listView, v, position, id);
        CompanionUtilServerData item = (CompanionUtilServerData)listView.getItemAtPosition(position);
        // A chosen item is marked with RESULT_OK and detail 0, the same marking the auto-select
        // path uses.
        item.setError(RESULT_OK);
        item.setDetailError(0);
        
        CompanionUtilLogUtil.i(TAG, String.format("onListItemClick: %s", item.getName()));

        Intent intent = new Intent();
        intent.putExtra("ServerData", item);
        setResult(RESULT_OK, intent);
        // This must be set before finish(), because finish() leads to onPause, which checks it.
        mIsItemClicked = true;
        finish();
    }

    /**
     * Returns true only for a connected Wi-Fi network, or always when running on an emulator; a
     * connected mobile data network counts as not connected.
     */
    public static boolean isNetworkConnected(Context cont) {
        ConnectivityManager con_manager = (ConnectivityManager)cont.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net_info = con_manager.getActiveNetworkInfo();

        boolean status = (net_info != null &&
                net_info.getType() == ConnectivityManager.TYPE_WIFI &&
                net_info.isConnected());

        return status || CompanionUtilDummyActivity.isEmulator();
    }

    private void showNetworkErrorDialog() {
        String errString = getResources().getString( getResources().getIdentifier("com_ralverio_companionutil_msg_error_network_connection", "string", getPackageName()) );
        
        CompanionUtilAlertDialog dialog = new CompanionUtilAlertDialog(this);
        dialog.setMessage(errString);
        dialog.setPositiveButton( getResources().getString( getResources().getIdentifier("com_ralverio_companionutil_msg_ok", "string", getPackageName()) ),
                                   new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The OK button and a cancel of the dialog both finish
                                            // with result code 3 and an empty item carrying error
                                            // 3 and the same detail code.
                                            CompanionUtilServerData item = new CompanionUtilServerData("", "", "", 0);
                                            item.setError(3);
                                            item.setDetailError(-2131228671);
                                            Intent intent = new Intent();
                                            intent.putExtra("ServerData", item);
                                            setResult(3, intent);
                                            finish();
                                        }
        });
        // Cancelling the dialog, for example with the back key, ends the activity the same way as
        // OK, so it never stays open without a network.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                CompanionUtilServerData item = new CompanionUtilServerData("", "", "", 0);
                item.setError(3);
                item.setDetailError(-2131228671);
                Intent intent = new Intent();
                intent.putExtra("ServerData", item);
                setResult(3, intent);
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Events are handed to the handler instead of touching the adapter here, so list changes run
     * on the handler's thread; event 19 finishes directly without setting a result, and other
     * codes are ignored.
     */
    public void onResultReady(int recv, Object data) {
        CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + recv + "]");

        switch (recv) {
            case 9:
            {
                handler.sendMessage(Message.obtain(handler, MSG_ADD_SERVER, data));
            }
                break;
            case 10:
            {
                handler.sendMessage(Message.obtain(handler, MSG_DELETE_SERVER, data));
            }                
                break;
            case 11:
            {
                handler.sendMessage(Message.obtain(handler, MSG_CHANGE_SERVER, data));
            }
                break;
            case 19:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Being static and holding the activity only weakly, the handler does not keep a finished
     * activity alive while messages are still queued.
     */
    private static class CompanionUtilDiscoveryHandler extends Handler {
        private final WeakReference<CompanionUtilDiscoveryActivity> mActivity; 

        public CompanionUtilDiscoveryHandler(CompanionUtilDiscoveryActivity activity) {
            mActivity = new WeakReference<CompanionUtilDiscoveryActivity>(activity);
        }
        
        @Override 
        public void handleMessage(Message msg) {
            CompanionUtilDiscoveryActivity activity = mActivity.get();
            // Messages that arrive after the activity has been collected are dropped.
            if (activity != null) {
                switch (msg.what) {
                    case MSG_ADD_SERVER:
                    {
                        CompanionUtilLogUtil.d(TAG + ":addServer", ((CompanionUtilServerData)msg.obj).toString());
                        activity.mAdapter.add( (CompanionUtilServerData)msg.obj );
        
                        // The server is added first and then compared with the stored device GUID;
                        // on a match the activity returns it as if the user had picked it, sends
                        // command 22 and finishes.
                        if (CompanionUtilConnectedDevice.get(activity).equals( ((CompanionUtilServerData)msg.obj).getGuid() )) {
                            CompanionUtilServerData item = (CompanionUtilServerData) msg.obj;
                            Intent intent = new Intent();
                            item.setError(RESULT_OK);
                            item.setDetailError(0);
                            intent.putExtra("ServerData", item);
                            activity.setResult(RESULT_OK, intent);
                            if( activity.mSessionServiceIf!=null )
                                activity.mSessionServiceIf.serviceCommand( 22, null);
                            activity.finish();
                        }
                    }
                        break;
                    case MSG_DELETE_SERVER:
                        activity.mAdapter.remove((CompanionUtilServerData) msg.obj);
                        break;
                    case MSG_CHANGE_SERVER:
                        // Only redraws the list; no entry is added or removed for this event.
                        activity.mAdapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
            }
        }
    };


    /**
     * The activity result code is RESULT_OK even on cancel; the cancellation is carried only by
     * the item's error field of RESULT_CANCELED, so callers must read the item to tell cancel from
     * a selection.
     */
    class onButtonCancelClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            CompanionUtilServerData item = new CompanionUtilServerData("", "", "", 0);
            item.setError(RESULT_CANCELED);
            item.setDetailError(0);
            CompanionUtilLogUtil.d(TAG, String.format("onButtonCancelClick: %s", item.getName()));

            Intent intent = new Intent();
            intent.putExtra("ServerData", item);
            setResult(RESULT_OK, intent);
            // Command 22 is sent here as well as in the following onPause, since mIsItemClicked
            // stays false on this path.
            if( mSessionServiceIf!=null )
                mSessionServiceIf.serviceCommand( 22, null);
            finish();
        }
    }
}
