/*
 * Shows a yes/no confirmation with an optional message and one or two game names, all stored by
 * chained setters and applied in onCreate when the dialog is first shown. The layout is chosen in
 * onCreate by whether both names are set, and the views filled afterwards are looked up in
 * whichever layout was inflated. Both buttons dismiss the dialog first and then call their own
 * listener if one was set. Layout and view ids are resolved by resource name in the host app's
 * package.
 */
package com.ralverio.companionutil;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class CompanionUtilAlertGameConfirmDialog extends Dialog {
    private String mMessage;
    private String mGameName1;
    private String mGameName2;
    private View.OnClickListener mPositiveListener;
    private View.OnClickListener mNegativeListener;

    public CompanionUtilAlertGameConfirmDialog(Context context) {
        super(context, android.R.style.Theme_Dialog);
    }
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(new ColorDrawable(0));

        // The two-name layout is used only when both names are non-null; setGameName("A") or
        // setGameName("A", null) gives the single-name layout with "A" shown.
        if(mGameName1!=null && mGameName2!=null) {
            setContentView(getContext().getResources().getIdentifier("com_ralverio_companionutil_layout_alert_dialog_game2_confirm", "layout", getContext().getPackageName()));
        }
        else {
            setContentView(getContext().getResources().getIdentifier("com_ralverio_companionutil_layout_alert_dialog_game_confirm", "layout", getContext().getPackageName()));
        }

        getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setLayout(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);

        // With no message set, the message view keeps whatever text the layout defines.
        if(mMessage!=null) {
            TextView tv = (TextView)findViewById(getContext().getResources().getIdentifier("com_ralverio_companionutil_id_alert_confirm_message_text", "id", getContext().getPackageName()));
            tv.setText(mMessage);
        }
        if(mGameName1!=null) {
            TextView tv = (TextView)findViewById(getContext().getResources().getIdentifier("com_ralverio_companionutil_id_alert_confirm_game_name_text", "id", getContext().getPackageName()));
            tv.setText(mGameName1);
        }
        // The second name view is looked up only under the same condition that inflated the
        // two-name layout.
        if(mGameName1!=null && mGameName2!=null) {
            TextView tv = (TextView)findViewById(getContext().getResources().getIdentifier("com_ralverio_companionutil_id_alert_confirm_game_name2_text", "id", getContext().getPackageName()));
            tv.setText(mGameName2);
        }

        // Each button's listener is looked up and wired in turn, reusing the btn variable; a
        // missing id here makes findViewById return null and the click wiring fail.
        Button btn = (Button)findViewById(getContext().getResources().getIdentifier("com_ralverio_companionutil_id_alert_confirm_positive_button", "id", getContext().getPackageName()));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before the callback keeps the order the same for both buttons, and a
                // null listener simply closes the dialog.
                dismiss();
                if(mPositiveListener!=null) {
                    mPositiveListener.onClick(v);
                }
            }
        });

        btn = (Button)findViewById(getContext().getResources().getIdentifier("com_ralverio_companionutil_id_alert_confirm_negative_button", "id", getContext().getPackageName()));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if(mNegativeListener!=null) {
                    mNegativeListener.onClick(v);
                }
            }
        });
    }
    public CompanionUtilAlertGameConfirmDialog setMessage(String text) {
        this.mMessage = text;
        return this;
    }
    /**
     * Only the first name is replaced; a second name left by an earlier two-argument call stays
     * set and still selects the two-name layout.
     */
    public CompanionUtilAlertGameConfirmDialog setGameName(String text) {
        this.mGameName1 = text;
        return this;
    }
    public CompanionUtilAlertGameConfirmDialog setGameName( String text1, String text2 ) {
        this.mGameName1 = text1;
        this.mGameName2 = text2;
        return this;
    }
    /**
     * The listener receives the button view that was pressed, after the dialog has been dismissed.
     */
    public CompanionUtilAlertGameConfirmDialog setPositiveButton( View.OnClickListener listener) {
        this.mPositiveListener = listener;
        return this;
    }
    public CompanionUtilAlertGameConfirmDialog setNegativeButton( View.OnClickListener listener) {
        this.mNegativeListener = listener;
        return this;
    }
}
