/*
 * Finds game servers and lets the user check how many players a chosen one has. onCreate binds the
 * companion service, and the bind result returns through onActivityResult. That step sets the
 * client info and starts discovery for one title ID behind a cancelable spinner. Discovery results
 * reach CompanionUtilHandler and fill the list. Tapping a connectable entry opens a GameSession
 * whose reply reaches InternalHandler, racing a 5000 ms timeout message. Both progress-dialog
 * dismiss methods also cancel their pending timers, and terminate() unbinds the service.
 */
package com.ralverio.sample.companionutil.basic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralverio.companionutil.CompanionUtilDiscoveryException;
import com.ralverio.companionutil.CompanionUtilDiscoveryResult;
import com.ralverio.companionutil.CompanionUtilException;
import com.ralverio.companionutil.CompanionUtilInitialInfo;
import com.ralverio.companionutil.CompanionUtilInitialInfoException;
import com.ralverio.companionutil.CompanionUtilManager;
import com.ralverio.companionutil.CompanionUtilServerData;

import java.util.ArrayList;

//コンパニオンアプリケーションのゲーム表示用Activity。ここではゲームセッションの選択を行います。
public class GameDiscovery extends ListActivity {
	private static final String TAG = "GameDiscovery";

	private static final int REQUEST_CODE_OFFSET = 255;
	/**
	 * Request codes matched in onActivityResult to pick out the bind and unbind results.
	 */
	private static final int REQUEST_BIND_SERVICE = 514;
	private static final int REQUEST_UNBIND_SERVICE = 515;

	// ネットワークエラー表示までの待ち時間[ms]
	private static final int NO_NETWORK_TIME = 500;
	// 接続先ゲームからの返答を待つ時間[ms]
	private static final int GAME_RESULT_TIME = 5000;

	// ゲーム同時接続可能人数
	private static final int GAME_USER_MAX = 4;

	/* 内部Handler用定数＆event定義 */
	private static final int MSG_INTERNAL_GAME_DISCONNECT = -1;
	/**
	 * InternalHandler routes this code to notifyGameResult with the reply packet as msg.obj.
	 */
	private static final int MSG_INTERNAL_GAME_INFO_RESULT = 4;
	private static final int MSG_INTERNAL_DISPLAY_TIMER = 256;
	/**
	 * Handled as notifyGameResult(null), so a null result means the game never answered.
	 */
	private static final int MSG_INTERNAL_GAME_INFO_RESULT_TIMEOUT = 257;

	/**
	 * Backing list for mAdapter; rows are added through mAdapter.add, which appends to it.
	 */
	private ArrayList<CompanionUtilServerData> mList = null;
	private DiscoverListAdapter mAdapter = null;

	private CompanionUtilManager mCompanionManager;
	private CompanionUtilHandler mCompanionHandler;
	private InternalHandler mInternalHandler;

	private ProgressDialog mDiscoveryProgressDialog = null;
	private ProgressDialog mRequestProgressDialog = null;

	/**
	 * Non-null only while a player-count request is pending; dismissRequestProgressDialog stops
	 * and clears it.
	 */
	private GameSession mGameSession = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_game_discovery);
		mList = new ArrayList<CompanionUtilServerData>();
		mAdapter = new DiscoverListAdapter(this, R.layout.layout_column, mList, GameTopActivity.GAME_TITLE_ID);
		setListAdapter(mAdapter);

		mInternalHandler = new InternalHandler(this);

		// Binding completes later: setup continues in onActivityResult under REQUEST_BIND_SERVICE.
		mCompanionManager = new CompanionUtilManager(REQUEST_CODE_OFFSET);
		mCompanionHandler = new CompanionUtilHandler(this);
		mCompanionManager.bindService(this, mCompanionHandler);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// onDestroy calls terminate() again; after a successful unbind mCompanionManager is null,
		// so that second run only clears timers.
		if (isFinishing()) {
			terminate();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		terminate();
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position,
			long id) {
		super.onListItemClick(list, view, position, id);

		CompanionUtilServerData serverData = (CompanionUtilServerData) list
				.getItemAtPosition(position);

		// Entries whose game is not connectable get an error dialog instead of a session.
		if (serverData.isConnectableGame()) {
			// 人数チェックする
			showRequestProgressDialog();

			mGameSession = new GameSession(serverData.getIpAddress(),
					mInternalHandler);
			// The reply and the timeout race: whichever reaches notifyGameResult first removes the
			// other's timer and stops the session, so only one dialog appears.
			mGameSession.startGetUserCount();

			// 接続要求後、応答待ちタイマー開始
			mInternalHandler.sendMessageDelayed(mInternalHandler
					.obtainMessage(MSG_INTERNAL_GAME_INFO_RESULT_TIMEOUT),
					GAME_RESULT_TIME);
			
		} else {
			// 接続可能なゲームが起動していない
			showUserCountErrorDialog(getResources().getString(
					R.string.txt_error_not_running));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_BIND_SERVICE:
			Integer bindServiceResult = (Integer) mCompanionManager.getResult(requestCode,
					resultCode, data);
			LogUtil.d(TAG, "REQUEST_BIND_SERVICE:" + bindServiceResult.intValue());
			// The Integer is unboxed and compared with RESULT_OK; any other value closes the
			// screen.
			if (RESULT_OK == bindServiceResult) {
				try {
					CompanionUtilInitialInfo info = new CompanionUtilInitialInfo();
					info.setClientId(GameTopActivity.CLIENT_ID);
					info.setClientSecret(GameTopActivity.CLIENT_SECRET);
					info.setServer(0);
					mCompanionManager.setInitialInfo(info);
				} catch (CompanionUtilInitialInfoException e) {
					// Already-set client info is only logged, and the code still goes on to start
					// discovery.
					LogUtil.e(TAG, "setInitailInfo() already called");
				} catch (CompanionUtilException e) {
					e.printStackTrace();
				}

				try {
					// The spinner is shown before startDiscovery so each failure branch can
					// dismiss it through showDiscoveryErrorDialog.
					showDiscoveryProgressDialog();
					ArrayList<String> npTitleIdList = new ArrayList<String>();
					npTitleIdList.add(GameTopActivity.GAME_TITLE_ID);
					mCompanionManager.startDiscovery(npTitleIdList);
				} catch (CompanionUtilDiscoveryException e) {
					LogUtil.e(TAG, "startDiscovery() error");
					showDiscoveryErrorDialog(getResources().getString(
							R.string.txt_error_start_discovery));
				} catch (CompanionUtilInitialInfoException e) {
					e.printStackTrace();
					showDiscoveryErrorDialog(getResources().getString(
							R.string.txt_error_start_discovery));
				} catch (CompanionUtilException e) {
					e.printStackTrace();
					showDiscoveryErrorDialog(getResources().getString(
							R.string.txt_error_start_discovery));
				}
			} else {
				// エラー
				finish();
			}
			break;
		case REQUEST_UNBIND_SERVICE:
			Integer unbindServiceResult = (Integer) mCompanionManager.getResult(requestCode,
					resultCode, data);
			LogUtil.d(TAG, "REQUEST_UNBIND_SERVICE:" + unbindServiceResult.intValue());
			break;
		default:
			break;
		}
	}

	private void terminate() {
		if (null != mCompanionManager) {
			// Dismissing the request dialog also stops any pending GameSession.
			dismissDiscoveryProgressDialog();
			dismissRequestProgressDialog();

			try {
				// 終端処理。
				mCompanionManager.unbindService();
				mCompanionManager = null;
			} catch (CompanionUtilException e) {
				e.printStackTrace();
			}
		}

		// Clearing these timers stops a late timeout or network-error message from opening a
		// dialog after teardown.
		mInternalHandler.removeMessages(MSG_INTERNAL_GAME_INFO_RESULT_TIMEOUT);
		mInternalHandler.removeMessages(MSG_INTERNAL_DISPLAY_TIMER);
	}

	private void notifyDiscovery(Object obj) {
		CompanionUtilDiscoveryResult discoveryResult = (CompanionUtilDiscoveryResult) obj;
		// An error of RESULT_OK is the success path. Reason 1 delays the network error by
		// NO_NETWORK_TIME (500 ms), and that timer is dropped if the discovery spinner is dismissed
		// first.
		if (discoveryResult.getError() == RESULT_OK) {
			dismissDiscoveryProgressDialog();

			// Found servers are appended without clearing earlier entries.
			if (discoveryResult.getServerDataList().size() > 0) {
				for (CompanionUtilServerData serverData : discoveryResult
						.getServerDataList()) {
					mAdapter.add(serverData);
				}
			} else {
				// 該当ゲームが見つからなかった
				TextView textView = (TextView) findViewById(R.id.discovery_result);
				textView.setText(R.string.txt_comp_not_found);
				textView.setVisibility(View.VISIBLE);
			}

		} else if (discoveryResult.getReason() == 1) {
			// 少し待ってからネットワークエラーを表示
			mInternalHandler.sendMessageDelayed(mInternalHandler
					.obtainMessage(MSG_INTERNAL_DISPLAY_TIMER), NO_NETWORK_TIME);
		} else {
			// Discoveryエラー
			showDiscoveryErrorDialog(getResources().getString(
					R.string.txt_error_start_discovery));

		}
	}

	private void notifyGameResult(Object obj) {
		PacketSCGameInfoResult result = (PacketSCGameInfoResult) obj;

		// Removed first so that a real reply is not followed by a timeout dialog.
		mInternalHandler.removeMessages(MSG_INTERNAL_GAME_INFO_RESULT_TIMEOUT);

		// This also stops the session and nulls mGameSession, whether the call came from a reply
		// or from the timeout.
		dismissRequestProgressDialog();

		if (result != null) {
			// 取得成功
			showUserCountDialog(result.getUserCount());
		} else {
			// ゲームからの応答がない
			showUserCountErrorDialog(getResources().getString(
					R.string.txt_error_connection_timeout));
		}
	}

	private void showDiscoveryProgressDialog() {
		mDiscoveryProgressDialog = new ProgressDialog(this);
		mDiscoveryProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDiscoveryProgressDialog.setMessage(getResources().getString(
				R.string.txt_processing));
		// Cancelling discovery, for example with the back key, stops it and closes the screen.
		mDiscoveryProgressDialog.setCancelable(true);
		mDiscoveryProgressDialog.show();
		mDiscoveryProgressDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						mCompanionManager.cancelDiscovery();
						dismissDiscoveryProgressDialog();
						finish();
					}
				});
	}

	private void dismissDiscoveryProgressDialog() {
		if (mDiscoveryProgressDialog != null) {
			mDiscoveryProgressDialog.dismiss();
			mDiscoveryProgressDialog = null;
		}

		// A success or cancel arriving within the 500 ms delay removes the pending network-error
		// message, so its dialog never shows.
		mInternalHandler.removeMessages(MSG_INTERNAL_DISPLAY_TIMER);
	}

	private void showRequestProgressDialog() {
		mRequestProgressDialog = new ProgressDialog(this);
		mRequestProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mRequestProgressDialog.setMessage(getResources().getString(
				R.string.txt_processing));
		mRequestProgressDialog.setCancelable(true);
		mRequestProgressDialog.show();
		mRequestProgressDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// A user cancel stops the session and removes the timeout through the
						// dismiss method, so no result dialog follows.
						dismissRequestProgressDialog();
					}
				});
	}

	private void dismissRequestProgressDialog() {
		if (mRequestProgressDialog != null) {
			mRequestProgressDialog.dismiss();
			mRequestProgressDialog = null;
		}

		if (mGameSession != null) {
			mGameSession.stopGetUserCount();
			mGameSession = null;
		}

		// Repeated here because a user cancel reaches this method without going through
		// notifyGameResult.
		mInternalHandler.removeMessages(MSG_INTERNAL_GAME_INFO_RESULT_TIMEOUT);
	}

	private void showDiscoveryErrorDialog(String message) {
		dismissDiscoveryProgressDialog();

		// Discoveryエラー
		TextView tv = (TextView) findViewById(R.id.discovery_result);
		// The same "not found" text is shown whatever the message is.
		tv.setText(R.string.txt_comp_not_found);
		tv.setVisibility(View.VISIBLE);

		// The OK button and cancel both finish the activity: a discovery error ends this screen.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(
						getResources().getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								finish();
							}
						}).setCancelable(true)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				}).show();
	}

	private void showUserCountDialog(int userCount) {
		String message;

		// With GAME_USER_MAX 4, a count of 4 or more shows the full message. A count of 3 is
		// formatted as "3" into the notice string.
		if (GAME_USER_MAX <= userCount) {
			message = getResources().getString(R.string.txt_error_maximum_user);
		} else {
			message = String.format(
					getResources().getString(R.string.txt_notice_user_count),
					Integer.toString(userCount));
		}

		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(
						getResources().getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).setCancelable(true)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				}).show();
	}

	private void showUserCountErrorDialog(String message) {

		// Purely informational: both handlers are empty, so the screen stays open for another
		// choice.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(
						getResources().getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).setCancelable(true)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				}).show();
	}

	/**
	 * {@link CompanionUtilManager}Handler
	 */
	private static class CompanionUtilHandler extends ReceiveHandler {

		public CompanionUtilHandler(Activity activity) {
			super(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// If the activity is gone, the message is dropped.
			GameDiscovery activity = (GameDiscovery) mActivity.get();
			if (null != activity) {

				// CompanionUtilManagerからのイベントを処理する。
				switch (msg.what) {
				// Only the discovery result code is handled; other manager events are ignored.
				case 513: // Discovery結果
					activity.notifyDiscovery(msg.obj);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Internal Handler
	 */
	private static class InternalHandler extends ReceiveHandler {

		public InternalHandler(Activity activity) {
			super(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			GameDiscovery activity = (GameDiscovery) mActivity.get();
			if (null != activity) {
				// 内部処理用のイベント。

				switch (msg.what) {
				case MSG_INTERNAL_GAME_INFO_RESULT: // ゲームからイベント受信
					activity.notifyGameResult(msg.obj);
					break;
				// Reached only when the discovery spinner was still up 500 ms after a reason-1
				// failure.
				case MSG_INTERNAL_DISPLAY_TIMER:
					activity.showDiscoveryErrorDialog(activity
							.getResources().getString(
									R.string.txt_error_network_connection));
					break;
				case MSG_INTERNAL_GAME_INFO_RESULT_TIMEOUT:
					// The timeout goes through the same path as a reply, with null as the result.
					activity.notifyGameResult(null);
					break;
				default:
					break;
				}
			}
		}
	}
}
