package com.zenveza.gmanrainy.emuithemestore;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An alert with a title, a message and a row of buttons added one by one. A button does only what
 * its listener does, so a listener that should close the alert calls dismiss.
 */
public class CustomAlertDialog {
    private AlertDialog alertDialog;
    private LinearLayout buttonsLinearLayout;
    private Context context;

    public CustomAlertDialog(Context context, String title, String message) {
        this.context = context;
        View dialogView = LayoutInflater.from(context).inflate(R.layout.custom_alert_dialog, null);
        ((TextView) dialogView.findViewById(R.id.custom_alert_dialog_title_textview)).setText(title);
        ((TextView) dialogView.findViewById(R.id.custom_alert_dialog_message_textview)).setText(message);
        buttonsLinearLayout = dialogView.findViewById(R.id.custom_alert_dialog_buttons_linearlayout);

        alertDialog = new AlertDialog.Builder(context)
                .setView(dialogView)
                .create();
    }

    /**
     * Adds a button at the end of the button row and returns this alert, so calls can be chained.
     */
    public CustomAlertDialog addButton(String text, View.OnClickListener onClickListener) {
        Button button = new Button(context, null, android.R.attr.borderlessButtonStyle);
        button.setText(text);
        button.setOnClickListener(onClickListener);
        buttonsLinearLayout.addView(button, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return this;
    }

    public void show() {
        alertDialog.show();
    }

    public void dismiss() {
        alertDialog.dismiss();
    }
}
