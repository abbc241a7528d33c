/*
 * Shows a one-button alert whose message, button label and click listener are stored by chained
 * setters and applied to the views only in onCreate, which runs when the dialog is first shown.
 * The layout and view ids are looked up by resource name in the host app's package at runtime, so
 * those resources must ship with the app. Pressing the button always dismisses the dialog before
 * the optional listener runs.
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

public class CompanionUtilAlertDialog extends Dialog {
    private static final String TAG = CompanionUtilAlertDialog.class.getSimpleName();
    private String mAlertText;
    private TextView mAlertTextView;
    private String mButtonText;
    private View.OnClickListener mListener;
    
    public CompanionUtilAlertDialog(Context context) {
        super(context, android.R.style.Theme_Dialog);
    }
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CompanionUtilLogUtil.d(TAG, "@@@ onCreate @@@");
        // getIdentifier returns 0 when no layout with this name exists in the app package, so
        // renaming the resource breaks the dialog at runtime rather than at build time.
        setContentView(getContext().getResources().getIdentifier("com_ralverio_companionutil_layout_alert_dialog", "layout", getContext().getPackageName()));

        // A fully transparent background lets the layout draw its own frame instead of the theme's
        // dialog box.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // Passing 0 as the value under the FLAG_DIM_BEHIND mask clears that flag, so the screen
        // behind is not darkened.
        getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // The window spans the full width and takes only the height its content needs.
        getWindow().setLayout(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
        mAlertTextView = (TextView)findViewById(getContext().getResources().getIdentifier("com_ralverio_companionutil_id_alert_text", "id", getContext().getPackageName()));
        mAlertTextView.setText(mAlertText);
        Button btn = (Button)findViewById(getContext().getResources().getIdentifier("com_ralverio_companionutil_id_alert_positive_button", "id", getContext().getPackageName()));
        btn.setText(mButtonText);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first, so a listener that shows another dialog does not
                // stack it over this one; a null listener just closes.
                dismiss();
                if( mListener != null )
                    mListener.onClick(v);
            }
        });
        
    }
    public CompanionUtilAlertDialog setMessage(String text) {
        this.mAlertText = text;
        return this;
    }
    public CompanionUtilAlertDialog setPositiveButton( String text, View.OnClickListener listener) {
        this.mButtonText = text;
        this.mListener = listener;
        return this;
    }
}
