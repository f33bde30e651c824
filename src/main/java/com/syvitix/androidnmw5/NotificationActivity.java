/*
 * Shows a dialog built from the intent extras "title", "message" and an optional "link", then
 * finishes the activity on every choice. Results are stored in the default shared preferences
 * under keys built from the MD5 hash of the message. Opening the link, or pressing Close when
 * there is no link, sets the "_shown" flag and removes the count. Cancelling, or pressing Close
 * beside a link, adds one to a dismissal count, and the third dismissal sets the flag as well.
 */
package com.syvitix.androidnmw5;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;

import com.actionbarsherlock.app.SherlockActivity;

public class NotificationActivity extends SherlockActivity{

    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Intent intent=getIntent();
        AlertDialog.Builder bld=new VKAlertDialog.Builder(this)
                .setTitle(intent.hasExtra("title") ? intent.getStringExtra("title") : getResources().getString(R.string.notification))
                .setMessage(Html.fromHtml(intent.getStringExtra("message")))
                .setIcon(android.R.drawable.ic_dialog_info)
                .setOnCancelListener(new DialogInterface.OnCancelListener(){
                    public void onCancel(DialogInterface dialog){
                        canceled();
                        finish();
                    }
                });
        // A link produces a View button, which opens the link with ACTION_VIEW, and a Close button
        // that counts as a dismissal. Without a link, the only button counts as opened.
        if(intent.hasExtra("link"))
            bld.setPositiveButton(R.string.view, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which){
                        Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra("link")));
                        startActivity(intent);
                        opened();
                        finish();
                    }
                })
                .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        canceled();
                        finish();
                    }
                });
        else
            bld.setPositiveButton(R.string.close, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which){
                        opened();
                        finish();
                    }
                });
        bld.show();
    }

    private void opened(){
        String hash=APIRequest.md5(getIntent().getStringExtra("message"));
        // Removing the count and setting the flag go into one commit.
        getSharedPreferences((String) null, MODE_PRIVATE).edit().remove("notify_"+hash+"_vcount").putBoolean("notify_"+hash+"_shown", true).commit();
    }

    /**
     * With no stored count the first call stores 1 and the second stores 2. The third finds 2,
     * which fails the check, so it calls opened.
     */
    private void canceled(){
        String hash=APIRequest.md5(getIntent().getStringExtra("message"));
        int viewcount=getSharedPreferences((String) null, MODE_PRIVATE).getInt("notify_"+hash+"_vcount", 0);
        if(viewcount<2)
            getSharedPreferences((String) null, MODE_PRIVATE).edit().putInt("notify_"+hash+"_vcount", viewcount+1).commit();
        else
            opened();
    }
}
