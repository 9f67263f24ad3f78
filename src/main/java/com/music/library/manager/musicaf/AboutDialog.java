/*
 * Shows a dialog that inflates the about layout and fills its text view with a version label built
 * from "Ver. ", then "3.1", a dot and 27, giving "Ver. 3.1.27".
 */
package com.music.library.manager.musicaf;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

public class AboutDialog extends Dialog {

    public AboutDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_about);

        TextView aboutTxt = findViewById(R.id.aboutTextView);

        StringBuilder builder = new StringBuilder("Ver. ");
        builder.append("3.1").append(".").append(27);

        aboutTxt.setText(builder.toString());

    }
}
