/*
 * Keeps the app's channel list in a properties file in internal storage, keyed by the channel id
 * as a decimal string with each channel's JSON as the value, and mirrors it into the Android TV
 * provider. All state is static and init must run first: the writers and several readers return
 * early or empty until it has succeeded, while the rest use properties directly. Every add,
 * replace or delete rewrites the whole file through save. registerChannel stores the provider's
 * row URI back into the channel, so later updates and deletes can find that row.
 */
package com.prirotra.gloo.tvchannels;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Build;

import com.prirotra.gloo.OrderedProperties;
import com.prirotra.gloo.R;
import com.prirotra.gloo.debug.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

public class ChannelList {

    //CHANNEL_JSON y CHANNEL_NAME son los indices del array que devuelve
    // getChannelByIndex(): nombre del canal y su objeto como
    // JSON ( ver  Channel.toJSON() )
    //
    public static int CHANNEL_NAME = 0;
    public static int CHANNEL_JSON = 1;

    /**
     * Set once init succeeds and never cleared, so later init calls return at once even with
     * another Context.
     */
    private static boolean initOK = false;
    private static String TAG = "ChannelList";

    static File internFile;
    static OrderedProperties properties;
    static String fName = "/live_channels.properties";
    static Context parent;

    /**
     *
     * @return true OK , false excepción
     */
    public static boolean init(Context parent){
        if(initOK) return true;
        ChannelList.parent=parent;
        internFile = new File(parent.getFilesDir(),fName);

        // No saved file means a first run. initOK is set before the base channels are added
        // because addReplace does nothing without it; they are then saved and registered with the
        // TV provider.
        if(((internFile==null) || ( ! internFile.exists()))  ){
            properties = new OrderedProperties();
            initOK=true;
            createBasePhotoMusicChannels();
            registerChannels(parent.getContentResolver());
            return true;
        }

        properties = new OrderedProperties();
        // If the file cannot be read, initOK stays false and false is returned, leaving the
        // guarded methods inert, and a later init tries again.
        try {
            FileInputStream fis = new FileInputStream(internFile);
            properties.load(fis);
            initOK = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return initOK;
    }

    private static void createBasePhotoMusicChannels(){
        //channels de audio, foto y video en blanco
        Channel ch = new Channel().setId(1).setName("Air-Shared Photos").setNumber("1")
                .setType(Channel.MEDIATYPE_PHOTO).setContentUri("");
        // Ids 1 to 3 are fixed, so calling this again replaces these three entries instead of
        // adding copies.
        ChannelList.addReplace(ch);
        ch = new Channel().setId(2).setName("Air-Shared Music").setNumber("2")
                .setType(Channel.MEDIATYPE_AUDIO).setContentUri("");
        ChannelList.addReplace(ch);
        ch = new Channel().setId(3).setName("Air-Shared Videos").setNumber("3")
                .setType(Channel.MEDIATYPE_VIDEO).setContentUri("");
        ChannelList.addReplace(ch);
    }

    private static void save()  {
        if(!initOK) return;
        try {
            // The whole property set is written each time, replacing the file; a write error is
            // printed and the in-memory set keeps the change.
            FileOutputStream fos = new FileOutputStream(internFile);
            properties.store(fos,"Air-Share LiveChannels - Example Software");
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void addReplace(Channel ch){
        if(ch==null) return;
        ChannelList.addReplace(ch.getId(),ch.toJSON());
    }

    public static void addReplace(int id,String json){
        if(!initOK) return;

        // The key is the id as text, so a second channel with the same id overwrites the first.
        properties.put(Integer.toString(id),json);
        save();

        Log.d(TAG,"new channel: " + json );
    }

    public static Channel get(String id) throws JSONException {
        // No init guard here, so properties must already be loaded; the id is the decimal key
        // string written by addReplace.
        String json = (String) properties.get(id);
        Channel ch = new Channel(json);
        return ch;
    }

    public static String[] getListOfIDs(){
        // Returns null before init; otherwise each stored key in the order getListOfNames gives.
        if(!initOK) return null;
        Set<Object> channelsSet = properties.getListOfNames();
        String[] channels = new String[channelsSet.size()];
        int i=0;
        for(Object o : channelsSet){
            channels[i++]=(String)o;
        }
        return channels;
    }

    public static ChannelArrayAdapter fillAdapter(Context context) throws JSONException {

        // Returns null instead of an empty adapter when nothing is stored.
        if( (properties == null)||(properties.objectCount() < 1)) return null;

        List<Channel> cn = new ArrayList<Channel>(properties.size());
        Set<Object> keys = properties.getListOfNames();
        // Channels are built in the order getListOfNames returns keys; one bad JSON value throws
        // out of the whole call.
        for(Object key : keys){
            cn.add(get((String)key));
        }

        return new ChannelArrayAdapter(context,R.layout.channel_view,cn);
    }

    /**
     *
     * @return un array de Strings [0]=nombre [1]=json
     */
    public static String[] getChannelByIndex(int position){
        String[] channel = {null,null};
        if(!initOK) return channel;

        // Position indexes the stored keys as OrderedProperties orders them; the pair returned
        // holds that key and its raw JSON.
        String name = properties.getKeyByIndex(position);

        channel[CHANNEL_NAME] = name;
        String json = (String) properties.get(name);

        channel[CHANNEL_JSON] = json;

        return channel;
    }

    public static boolean isEmpty(){
        // Before init, the list counts as empty.
        if(!initOK) return true;
        if(properties == null) return true;
        return properties.objectCount()==0;
    }

    public static void delete(int id){
        if(!initOK) return;
        properties.remove(Integer.toString(id));
        save();
    }

    public static int getSize(){
        // No init guard, so properties must already be loaded.
        return properties.objectCount();
    }

    public static int getNextAvailableId(){
        // Returns the smallest unused id from 1 to 99, or 0 when all are taken; with ids 1, 2 and
        // 4 stored it returns 3.
        for(int i=1;i<100;i++){
            boolean l =properties.containsKey(Integer.toString(i));
            if(!l)return i;
        }
        return 0;
    }


    public static String buildInputId() {
        // The TV input id tags every provider row this class inserts, tying them to the named
        // input service.
        return TvContract.buildInputId(new ComponentName("com.prirotra.gloo", ".tvchannels.AirSharePhotoTvInputService") );
    }

    public static boolean registerChannels(ContentResolver cr){
        Set<Object> channelsSet = properties.getListOfNames();
        String inputId = buildInputId();
        // Any provider row the channel already has is deleted first, so registerChannel finds no
        // existing row and inserts a fresh one, storing its new URI. A JSON error stops the loop
        // and returns false, leaving the remaining channels unregistered.
        for(Object o : channelsSet){
            try {
                Channel ch = ChannelList.get((String)o);
                if(ch.getChannelUri()!=null)
                    deleteChannel(ch,cr);
                registerChannel(ch,cr,inputId);
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }

        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean channelExists(String channelUri, ContentResolver cr){
        if(channelUri==null) return false;
        Cursor c = null;
        final String[] PROJECTION = { TvContract.Channels.COLUMN_SERVICE_ID };
        boolean exists = false;
        try {
            c = cr.query(Uri.parse(channelUri), PROJECTION, null, null, null);
            // A row counts as present only when the query returns at least one row; a null cursor
            // means absent.
            if ((c != null) && (c.getCount()>0) ){
                exists=true;
                c.close();
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return exists;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Uri registerChannel(Channel ch,ContentResolver cr,String inputId){
        boolean exists=false;
        exists = channelExists(ch.getChannelUri(),cr);

        try {

            ContentValues values = new ContentValues();
            values.put(TvContract.Channels.COLUMN_INPUT_ID, inputId);

            values.put(TvContract.Channels.COLUMN_DISPLAY_NUMBER, ch.getNumber());
            values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, ch.getName());

            // el Service ID va a ser el ID del canal
            values.put(TvContract.Channels.COLUMN_ORIGINAL_NETWORK_ID, 0);
            values.put(TvContract.Channels.COLUMN_TRANSPORT_STREAM_ID, 0);
            values.put(TvContract.Channels.COLUMN_SERVICE_ID, ch.getId());

            //si ya existe el canal solo modificar el contenido con un Update
            if(exists){

                int rowsUpdated = cr.update(Uri.parse(ch.getChannelUri()),values,null,null);
                // If the update touches no row, nothing is inserted and null is returned.
                if(rowsUpdated>0) {
                    Log.d(TAG, "registered updated channel; id=" + ch.getId() + " uri =" + ch.getContentUri());
                        return Uri.parse(ch.getChannelUri());
                }

            }else {

                //insertar canal nuevo
                Uri uri = cr.insert(TvContract.Channels.CONTENT_URI, values);

                //actualizo las properties con el nuevo uri como channelUri
                ch.setChannelUri(uri.toString());
                ChannelList.addReplace(ch);

                Log.d(TAG, "registered new channel; id=" + ch.getId() + " uri =" + ch.getContentUri());
                return uri;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean deleteChannel(Channel ch,ContentResolver cr){
        int deleted=0;
        try {
            // Deletes only when a channel URI of at least 4 characters is set, and returns true
            // only if the provider removed a row.
            if((ch!=null)&&(cr!=null)&&(ch.getChannelUri()!=null)&&(ch.getChannelUri().length()>=4)) {
                deleted = cr.delete(Uri.parse(ch.getChannelUri()), null, null);

                if(deleted>0){
                    Log.d(TAG, "**   **********  deleted channel; id=" + ch.getId() + " uri =" + ch.getContentUri());
                    return true;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    public static void resetChannels(ContentResolver cr){
        String[] chIds = getListOfIDs();
        if(chIds!=null) {
            // Only provider rows are deleted; the entries stay in the properties file, and the
            // three base channels then overwrite ids 1 to 3.
            for (int i = 0; i < chIds.length; i++) {
                try {
                    Channel ch = ChannelList.get(chIds[i]);

                    deleteChannel(ch,cr);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        //channels de audio, foto y video en blanco
        createBasePhotoMusicChannels();
    }

    public static Channel findByChannelURI(Uri channelUri){
        Set<Object> channelsSet = properties.getListOfNames();
        buildInputId();
        String channelUriS = channelUri.toString();
        // Compares each stored channel URI ignoring case and returns the first match. Any
        // exception while reading an entry, such as one with no channel URI, ends the search with
        // null.
        for(Object o : channelsSet){
            try {
                Channel ch = ChannelList.get((String)o);
                if(ch.getChannelUri().equalsIgnoreCase(channelUriS))
                    return ch;
            } catch (Exception e) {
                return null;
            }

        }
        return null;
    }

}
