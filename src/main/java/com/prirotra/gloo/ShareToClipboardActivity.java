package com.prirotra.gloo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

//this side is kinda iffy, but we sort of cheat and make a NO UI activity to commit the ACTION_SEND string
//to the clipboard. The alternative would be looping the message back thru another android app to
//AGAIN pop up the confusing chooser, and pretending that the ACTION_SEND we created was really routed
//to a device (where any selection BESIDES Gloo's sharetoclipboard would fail).
public class ShareToClipboardActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            Intent intent = getIntent();

            CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
            CharSequence subj = intent.getCharSequenceExtra(Intent.EXTRA_SUBJECT);

            // Gets a handle to the clipboard service.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager)
                        getSystemService(CLIPBOARD_SERVICE);
                clipboard.setText(text);


            } else {
                //get a reference to the system clipboard:
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                        getSystemService(CLIPBOARD_SERVICE);

                // Creates a new text clip to put on the clipboard
                android.content.ClipData clip = android.content.ClipData.newPlainText(
                        subj, text);

                // Set the clipboard's primary clip.
                clipboard.setPrimaryClip(clip);

            }

        }
        catch (Exception e){
            e.printStackTrace();

        }
        finish();




    }
}
