/*
 * Binds lists of string maps to rows in one of several layouts, chosen by the type passed to the
 * constructor. The same type picks which list backs the adapter, which layout getView inflates and
 * how each field is bound. On construction it reads a hearts JSON object and a streaks JSON array
 * from the default shared preferences. Type 1 rows compare their purl with the stored hearts, and
 * type 3 rows compare their uid with the first streak entry. Type 1 images load through
 * ImageLoader and the other types through Glide.
 */
package com.galtarel.pumpkin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedListAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater=null;
    public ImageLoader imageLoader;
    /**
     * Only the list that matches listType is set; the other four stay null, so getCount and
     * getView read only that one.
     */
    ArrayList<HashMap<String, String>> typeOneItems;
    ArrayList<HashMap<String, String>> typeTwoItems;
    ArrayList<HashMap<String, String>> typeThreeItems;
    ArrayList<HashMap<String, String>> typeFourItems;
    ArrayList<HashMap<String, String>> typeFiveItems;
    /**
     * Reassigned on each getView call to the map of the row being bound.
     */
    HashMap<String, String> currentItem = new HashMap<String, String>();
    /**
     * Written by checkStreak when it finds a match, and read right after that by getView for type
     * 3 rows.
     */
    String streakCount="0";
    JSONArray heartsArray;
    JSONArray streaks;
    SharedPreferences prefs;
    /**
     * One holder shared by all getView calls; each call sets it from a fresh inflate or from the
     * passed view's tag before binding.
     */
    ViewHolder holder = null;
    JSONObject currentHeart;
    JSONObject heartsJson;
    /**
     * Drives the dispatch in every method; values other than 2 to 5 store the items in the
     * type-one list.
     */
    int listType;

    public FeedListAdapter(Activity activity, ArrayList<HashMap<String, String>> items,int type) {
        this.activity = activity;
        this.listType=type;
        if(type==2) {
            this.typeTwoItems=items;
        }
        else if(type==3) {
            this.typeThreeItems=items;
        }
        else if(type==4) {
            this.typeFourItems=items;
        }
        else if(type==5) {
            this.typeFiveItems=items;
        }

        else {
            this.typeOneItems=items;
        }
        inflater = (LayoutInflater)activity.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext());
        prefs = PreferenceManager.getDefaultSharedPreferences(
                activity.getApplicationContext());
        // If the stored hearts string cannot be parsed, the exception is caught and heartsJson and
        // heartsArray stay null.
        try {
            heartsJson=new JSONObject(prefs.getString(activity.getString(R.string.hr),null));
            if(heartsJson!=null)
                heartsArray = heartsJson.getJSONArray("hearts");
        }
        catch (Exception e){
            e.printStackTrace();
        }
         loadStreaks(); //load the streaks

    }
    /**
     * Looks only at the first streak entry: if its streaks_uid equals uid, it copies scount into
     * streakCount and returns true. It returns false when streaks is null or empty, when the uid
     * differs, or when a key is missing, because getString then throws a JSONException that is
     * caught here.
     */
    boolean checkStreak(String uid){

        try {
            if (streaks != null && streaks.length() > 0) {
                JSONObject streakTemp = streaks.getJSONObject(0);
                if (streakTemp != null && streakTemp.getString("streaks_uid") != null && streakTemp.getString("streaks_uid").equals(uid)) {
                    streakCount = streakTemp.getString("scount");
                    return true;
                }
            }
        }
        catch (JSONException e){
            e.printStackTrace();
       }
        return false;
    }
    /**
     * Shortens a count by thousands. Up to 999 it prints as is. Up to 999999 it is divided by 1000
     * and keeps one decimal, so 1500 gives "1.5K". Millions and billions are rounded to whole
     * numbers before formatting, so 2600000 gives "3M". Values above 9999999999 print unchanged.
     */
    public String formatCount(Long size) {
        DecimalFormat df = new DecimalFormat(".#");

        if(size <= 999){
            return size+"";
        }
        if(size > 999 && size <= 999999) {
            return df.format(size / 1000.0) + "K";
        }
        if(size > 999999 && size <=999999999 ) {
            return df.format((float)Math.round(size / 1000000.0)) + "M" ;
        }
        if (size > 999999999 && size <=9999999999L ) {
            return df.format((float)Math.round(size / 1000000000.0)) + "B";
        }

        return size+"";
    }
    /**
     * A missing value or a parse failure leaves streaks null, which checkStreak treats as no
     * streak.
     */
    void loadStreaks(){
        try {
            if (prefs.getString(activity.getString(R.string.streaks),null) != null) {
                streaks = new JSONArray(prefs.getString(activity.getString(R.string.streaks),""));
            } else {
                streaks = null;
            }
        }
        catch (JSONException e){
            streaks=null;
        }

    }

    /**
     * Returns the size of the list chosen by listType, following the same dispatch as the
     * constructor.
     */
    public int getCount() {
       if(listType==2){
        return typeTwoItems.size();
       }
       else if(listType==3){
           return typeThreeItems.size();
       }
       else if(listType==4){
            return typeFourItems.size();
       }
       else if(listType==5){
           return typeFiveItems.size();
        }
       else{
        return typeOneItems.size();
       }


    }
    /**
     * Returns the position itself, boxed, rather than the row's map.
     */
    public Object getItem(int position) {
        return position;
    }
    public long getItemId(int position) {
        return position;
    }
    /**
     * A new row is inflated only when no view is passed in, for types 1 to 4, and each type fills
     * its own holder fields. Otherwise the holder is taken from the passed view's tag. The fields
     * of the current item are then bound by listType. The tags hold ids, urls, positions or the
     * whole item map, depending on the type.
     */
    public View getView(final int position, View vi, ViewGroup parent) {
        View rowView = vi;
        if (rowView == null && listType == 1) {
            vi = inflater.inflate(R.layout.list_item, null);
            holder = new ViewHolder();
            holder.primary = vi.findViewById(R.id.un);
            holder.secondary = vi.findViewById(R.id.name);
            holder.counter = vi.findViewById(R.id.heartscountm);
            holder.image = vi.findViewById(R.id.imageView);
            holder.thumbnail = vi.findViewById(R.id.image);
            holder.heartButton = vi.findViewById(R.id.hearts1);
            vi.setTag(holder);
        }
          else if (rowView == null && listType == 2) {
            vi = inflater.inflate(R.layout.list_item1, null);
            holder = new ViewHolder();
            holder.primary = vi.findViewById(R.id.name1);
            holder.counter = vi.findViewById(R.id.heartst2);
            holder.detail= vi.findViewById(R.id.editsc1);
            holder.secondary = vi.findViewById(R.id.adj);
            holder.image = vi.findViewById(R.id.image1);
            vi.setTag(holder);
        } else if (rowView == null && listType == 3) {
            vi = inflater.inflate(R.layout.list_item2, null);
            holder = new ViewHolder();
            holder.primary = vi.findViewById(R.id.textView5);
            holder.secondary = vi.findViewById(R.id.list_email_text);
            holder.image = vi.findViewById(R.id.imageView2);
            holder.streakText = vi.findViewById(R.id.item2_streakcount);
            holder.streakButton = vi.findViewById(R.id.item2_streak);
            holder.actionButton=vi.findViewById(R.id.button2);
            vi.setTag(holder);
        }
        else  if (rowView == null && listType == 4) {
            vi = inflater.inflate(R.layout.list_item3, null);
            holder = new ViewHolder();
            holder.detail = vi.findViewById(R.id.distext);
            holder.secondary = vi.findViewById(R.id.textView3);
            holder.image = vi.findViewById(R.id.list3_imageView3);
            holder.actionButton=vi.findViewById(R.id.addback);
            vi.setTag(holder);
        }
        else if (rowView != null || listType != 5) {
            holder=(ViewHolder)vi.getTag();
        }

        if (listType == 1) {
            currentItem = typeOneItems.get(position);
            holder.primary.setText(currentItem.get("un"));
            holder.secondary.setText(currentItem.get("title"));
            holder.image.setTag(currentItem.get("uid"));
            holder.thumbnail.setTag(currentItem.get("purl"));
            holder.heartButton.setTag(position);
            holder.primary.setTag(currentItem.get("postid"));
            // The heart button gets the filled icon and is disabled when any stored heart has this
            // row's purl; otherwise it keeps the empty icon and stays enabled. The break stops a
            // later entry that does not match from resetting a match.
            try {

                if (heartsJson != null) {
                    heartsArray = heartsJson.getJSONArray("hearts");
                    for (int i = 0; i < heartsArray.length(); i++) {
                        currentHeart = heartsArray.getJSONObject(i);
                        if (currentHeart.getString("purl").equals(currentItem.get("purl"))) {
                            holder.heartButton.setBackgroundResource(R.mipmap.hearts);
                            holder.heartButton.setEnabled(false);
                            break;
                        } else {
                            holder.heartButton.setBackgroundResource(R.mipmap.dhearts);
                            holder.heartButton.setEnabled(true);
                        }

                    }
                } else {
                    holder.heartButton.setBackgroundResource(R.mipmap.dhearts);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // With no prof value the row shows the avatar background; otherwise ImageLoader loads
            // prof into the image view.
            if (currentItem.get("prof")==null) {
                holder.image.setBackgroundResource(R.drawable.avatar);
            }
            else {
                imageLoader.displayProfileImage(currentItem.get("prof"), holder.image);
            }


            imageLoader.displayImage(currentItem.get("purl"), holder.thumbnail);
        }

        else if (listType == 2) {
            currentItem = typeTwoItems.get(position);
            holder.primary.setText(currentItem.get("title"));
            // edits and hearts must be decimal integer strings, because Long.parseLong throws on
            // anything else, including null.
            long edits=Long.parseLong(currentItem.get("edits"));
            holder.detail.setText(formatCount(edits));
            long hearts=Long.parseLong(currentItem.get("hearts"));
            holder.counter.setText(formatCount(hearts));
            holder.primary.setTag(currentItem.get("postid"));
            holder.counter.setTag(position);
            // This tag is the whole item map, not an id.
            holder.image.setTag(currentItem);

            RequestBuilder<Bitmap> bitMapRequest = Glide.with(activity).asBitmap();
            bitMapRequest.load(currentItem.get("purl"));
            bitMapRequest.placeholder(R.drawable.troll).error(R.drawable.troll).into(holder.image);

        } else if (listType == 3) {
            currentItem = typeThreeItems.get(position);
            holder.primary.setText(currentItem.get("un"));
            holder.secondary.setText(currentItem.get("id"));
            holder.image.setTag(currentItem.get("id"));
            holder.actionButton.setTag(currentItem);
            // search and status must be present, since equals is called on them. With search "n",
            // status "7" gives "Delete request" and any other status gives "Unfriend". Any other
            // search value leaves the label unchanged.
            if(currentItem.get("search").equals("n")){
              if(currentItem.get("status").equals("7")){
                  holder.actionButton.setText("Delete request");
              }else {
                  holder.actionButton.setText("Unfriend");
              }
            }


            // A null or empty pid gives the avatar background; otherwise Glide loads pid with the
            // avatar as placeholder and error image.
            if (currentItem.get("pid")==null || currentItem.get("pid").equals("")) {
                holder.image.setBackgroundResource(R.drawable.avatar);
            }
            else{
                Glide.with(activity).load(currentItem.get("pid"))
                        .placeholder(R.drawable.avatar).error(R.drawable.avatar).into(holder.image);

            }

            // Each streak view is null-checked because findViewById returns null for an id the
            // inflated layout lacks. A streakCount that is not numeric is shown raw instead of
            // formatted.
            if (checkStreak(currentItem.get("uid"))){
                if (holder.streakButton!=null) {
                    holder.streakButton.setVisibility(View.VISIBLE);
                }
                if (holder.streakText !=null) {
                    try {
                        long count=Long.parseLong(streakCount);
                        holder.streakText.setText(formatCount(count));
                    }
                    catch (Exception e){
                        holder.streakText.setText(streakCount);
                    }
                    holder.streakText.setVisibility(View.VISIBLE);
                }
            }
            else{
                if (holder.streakButton != null) {
                    holder.streakButton.setVisibility(View.GONE);
                }
                if (holder.streakText !=null) {
                    holder.streakText.setVisibility(View.GONE);
                }
            }

        }
        else if (listType == 4) {
            currentItem = typeFourItems.get(position);
            holder.detail.setText(currentItem.get("text"));

            // Negating times gives the millisecond value passed to Date, so a stored "-60000"
            // becomes 60000 ms after the epoch.
            long times=Long.parseLong(currentItem.get("times"));
            times=times*-1;
           Date date=new Date(times);

            // Both formatters use the default locale and time zone, giving day-month-year followed
            // by a 12-hour time with its marker.
            SimpleDateFormat serverTimeFormatter = new SimpleDateFormat("hh:mm aa");

            String dateString = new SimpleDateFormat("dd-MM-yyyy").format(date) +" "+ serverTimeFormatter.format(date);

            holder.secondary.setText(dateString);
            holder.actionButton.setTag(currentItem);
            // Items of type "ed" get a disabled, invisible action button.
            if(currentItem.get("type").equals("ed")){
                holder.actionButton.setEnabled(false);
                holder.actionButton.setVisibility(View.INVISIBLE);
            }
            if (currentItem.get("pid")==null || currentItem.get("pid").equals("")){
                holder.image.setBackgroundResource(R.drawable.avatar);
            }
            else{
                Glide.with(activity).load(currentItem.get("pid"))
                        .placeholder(R.drawable.avatar).error(R.drawable.avatar).into(holder.image);
            }
        }
        return vi;
    }



    /**
     * Holds the views of one inflated row; each row type fills only the fields its layout uses and
     * leaves the rest null.
     */
    static class ViewHolder {
        TextView primary;
        TextView secondary;
        TextView counter;
        TextView detail;
        TextView streakText;
        ImageView image,thumbnail;
        ImageButton heartButton;
        ImageButton streakButton;
        Button actionButton;
    }


    /**
     * This reports one view type per item, so the count also changes whenever the list size
     * changes. An empty list still reports one, the least a list view accepts.
     */
    @Override
    public int getViewTypeCount () {
        return Math.max(1, getCount());
    }

    @Override
    public int getItemViewType(int position) {
        // ListView does not keep these rows for reuse.
        return AdapterView.ITEM_VIEW_TYPE_IGNORE;
    }

}
