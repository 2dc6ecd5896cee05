/*
 * Passes the completion of a background share or launch action to the parent the handler was built
 * with. handleMessage forwards the Message to either the sharing screen or the detail fragment,
 * together with result fields that callers store through the setters. Those setters must run
 * before the message is dispatched, because the fields are read only inside handleMessage.
 */
package com.prirotra.gloo;

import android.os.Handler;
import android.os.Message;

import androidx.fragment.app.FragmentActivity;

import com.prirotra.gloo.launch.GlooDeviceItemDetailFragment;
import com.prirotra.gloo.launch.RemoteAppList;

//this class is used to recover the result of socket stuff.
public class ShareHandler  extends Handler{
    //we can reference two flavors of parent object - one for sharing, one for controls/launches.
    ReceiveLocalIntent shareParent = null;
    GlooDeviceItemDetailFragment launchParent = null;
    FragmentActivity fragParent = null;
    RemoteAppList item = null;
    /**
     * -2 means no code was set; the share parent then gets the callback that takes only the
     * message.
     */
    private int resultCode = -2;
    private String resultText;
    private String reasonPhrase;

    public ShareHandler(ReceiveLocalIntent parent){
        shareParent = parent;

    }

    public ShareHandler(GlooDeviceItemDetailFragment frag){
        launchParent = frag;

    }



    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Each constructor sets just one parent, so only one branch runs.
        if(shareParent != null){
            if(resultCode == -2) //dont care about above result code
                shareParent.shareThreadCompletionCallBack(msg);
            else
                shareParent.shareThreadCompletionCallBack(msg, resultCode, resultText, reasonPhrase);
        }
        else if (launchParent != null)
            launchParent.btActionCompletionCallBack(item, msg, resultCode, resultText, reasonPhrase);

    }

    public void setResultCode(int resultCode){
        this.resultCode = resultCode;
    }

    public void setResultText(String txt) {
        resultText = txt;
    }

    public void setReasonPhrase(String txt){ reasonPhrase = txt; }

    public void setItem(RemoteAppList it){ item = it;}




}
