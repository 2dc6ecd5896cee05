/*
 * Holds one live TV channel's number, name, id, media type, content URI and the URI of its row in
 * the TV provider, and converts it to and from a flat JSON object. The JSON constructor parses
 * text and copies across whichever known keys are present, and toJSON writes all six fields back
 * under the same keys, so a stored string can be read back into a channel. getStreamingContentType
 * picks a player format from the type or the URI suffix, and compareTo orders channels by id.
 */
package com.prirotra.gloo.tvchannels;

import org.json.JSONException;
import org.json.JSONObject;

public class Channel implements Comparable<Channel>{

    /**
     * Keys of the JSON form; populateFromJson and toJSON must use the same ones, or saved channels
     * lose fields on reload.
     */
    public static String JSON_NAME       = "name";
    public static String JSON_ID         = "id";
    public static String JSON_NUMBER     = "number";
    public static String JSON_CONTENT_URI    = "uri";
    public static String JSON_CHANNEL_URI    = "chanuri";

    public static String JSON_TYPE          = "type";

    String number,name,type;
    /**
     * -1 marks a channel whose id was never set; compareTo rejects any id below 1 on the receiving
     * side.
     */
    int id=-1;
    String contentUri=null;
    String channelUri=null;

    /**
     * Values for the type field: the built-in channels use photo, audio and video, while m3u8 and
     * mpd steer getStreamingContentType.
     */
    public static String MEDIATYPE_PHOTO = "photo";
    public static String MEDIATYPE_AUDIO = "audio";
    public static String MEDIATYPE_VIDEO = "video";

    public static String MEDIATYPE_M3U8 = "m3u8";
    public static String MEDIATYPE_DASH = "mpd";
    public static String MEDIATYPE_HTML = "html";

    public Channel(){}

    /**
     * Throws only when the text is not a JSON object; missing keys just leave the field defaults.
     */
    public Channel(String json) throws JSONException {
        JSONObject jso;
        jso= new JSONObject(json);
        this.populateFromJson(jso);
    }

    /**
     * Each key is read only if present, in the order written. If one has the wrong type, for
     * example an id of "abc", the exception is caught and printed: fields read before it stay set
     * and those after it keep their defaults.
     */
    private void populateFromJson(JSONObject jso){
        if(jso==null) return;
        try {
            if(jso.has(JSON_NAME)) this.name=jso.getString(JSON_NAME);
            if(jso.has(JSON_ID)) this.id=jso.getInt(JSON_ID);
            if(jso.has(JSON_NUMBER)) this.number=jso.getString(JSON_NUMBER);
            if(jso.has(JSON_TYPE)) this.type=jso.getString(JSON_TYPE);
            if(jso.has(JSON_CONTENT_URI)) this.contentUri=jso.getString(JSON_CONTENT_URI);
            if(jso.has(JSON_CHANNEL_URI)) this.channelUri=jso.getString(JSON_CHANNEL_URI);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getNumber() {
        return number;
    }

    public Channel setNumber(String number) {
        this.number = number;
        return this;
    }

    public String getName() {
        return name;
    }

    public Channel setName(String name) {
        this.name = name;
        return this;
    }

    public int getId() {
        return id;
    }

    public Channel setId(int id) {
        this.id = id;
        return this;
    }

    public String getContentUri() {
        return contentUri;
    }

    public Channel setContentUri(String contentUri) {
        this.contentUri = contentUri;
        return this;
    }

    public String getType() {
        return type;
    }

    public Channel setType(String type) {
        this.type = type;
        return this;
    }

    public String getChannelUri() {
        return channelUri;
    }

    /**
     * Unlike the other setters this returns nothing, so it cannot be chained.
     */
    public void setChannelUri(String channelUri) {
        this.channelUri = channelUri;
    }

    /**
     * Values are written as quoted JSON strings. A null field comes out as the quoted text null,
     * so after a save and reload it reads back as the string "null", not null. The id is left
     * unquoted so that getInt can read it back.
     */
    public String toJSON(){
        StringBuffer sb = new StringBuffer("{ \"" + JSON_NAME         + "\":" + JSONObject.quote(String.valueOf(name)) )
                .append(",\"" + JSON_NUMBER       + "\":" + JSONObject.quote(String.valueOf(number)) )
                .append(",\"" + JSON_TYPE         + "\":" + JSONObject.quote(String.valueOf(type)) )
                .append(",\"" + JSON_CONTENT_URI  + "\":" + JSONObject.quote(String.valueOf(contentUri)) )
                .append(",\"" + JSON_CHANNEL_URI + "\":" + JSONObject.quote(String.valueOf(channelUri)) )
                .append(",\"" + JSON_ID           + "\":" + id  )
                .append(" }");
        return sb.toString();
    }

    /**
     * devuelve el tipo de URL que contiene el TV Stream
     * @return  int | 0 DASH, 2 M3U8, 3 otro
     */
    public int getStreamingContentType(){
        // HLS is tested before DASH, so a channel typed mpd whose URI ends in .m3u8 still counts
        // as HLS. The type match ignores case; the suffix match does not.
        if((type!=null)&&(type.equalsIgnoreCase(MEDIATYPE_M3U8))) return XOPlayer.TYPE_HLS;
        if(contentUri!=null && (contentUri.endsWith(".m3u8") || contentUri.endsWith(".m3u") ) ) return XOPlayer.TYPE_HLS;
        if((type!=null)&&(type.equalsIgnoreCase(MEDIATYPE_DASH))) return XOPlayer.TYPE_DASH;
        if(contentUri!=null && (contentUri.endsWith(".mpd") ) ) return XOPlayer.TYPE_DASH;
        return XOPlayer.TYPE_OTHER;
    }

    @Override
    public int compareTo(Channel another) {
        // Only this channel's id is checked; the other's is compared as is. Ids 3 and 7 give -1,
        // and equal ids give 0.
        if(this.id<1) throw new IllegalArgumentException();
        if(this.id<another.id) return -1;
        else if(this.id == another.id) return 0;
        return 1;
    }

    @Override
    public String toString() {
        if(contentUri==null)
            return id + " - " + name;
        return  id + " - " + name + " - " + contentUri;
    }

}
