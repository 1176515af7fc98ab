/*
 * Shows a searchable, multi-choice list of apps in an AlertDialog and passes the chosen package
 * names to Result when Done is pressed. A mutable selected set is shared by the click listener and
 * the bind routine, so choices survive as the search filter changes. visible maps list positions
 * to package names for the current filter. Each text change re-runs bind, which rebuilds the
 * adapter and re-checks rows from selected. PickerBody caps its own height against the visible
 * window frame, so the list shrinks while the keyboard is open.
 */
package org.strongswan.android.rookstride;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class AppSelectionDialog{
    public interface Result{void selected(Set<String> packages);}

    public static void show(Activity activity,Map<String,String> labels,Collection<String> initial,Result result){
        // The set is copied so initial is never changed, and it holds choices even for apps hidden
        // by the filter.
        Set<String> selected=new TreeSet<>(initial);
        PickerBody body=new PickerBody(activity);int padding=dp(activity,16);body.setPadding(padding,0,padding,0);
        EditText search=new EditText(activity);search.setHint("Search apps");search.setContentDescription("Search apps");search.setSingleLine(true);search.setInputType(InputType.TYPE_CLASS_TEXT);body.addView(search);
        TextView summary=new TextView(activity);summary.setPadding(0,dp(activity,8),0,dp(activity,8));body.addView(summary);
        ListView list=new ListView(activity);list.setTag("app-picker-list");list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // A height of 0 with weight 1 lets the list take whatever space the search field and
        // summary leave.
        body.addView(list,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
        // Sorts by lower-cased label and breaks ties by package name; every key in labels needs a
        // non-null label, or the comparison throws.
        ArrayList<String> all=new ArrayList<>(labels.keySet());all.sort(Comparator.comparing((String item)->labels.get(item).toLowerCase(Locale.ROOT)).thenComparing(item->item));
        // Icons are loaded lazily in getView, and at most 32 are kept for as long as the dialog
        // exists.
        PackageManager manager=activity.getPackageManager();LruCache<String,Drawable> icons=new LruCache<>(32);
        ArrayList<String> visible=new ArrayList<>();
        // The count covers the whole selection, including apps the current filter hides.
        Runnable count=()->summary.setText(selected.size()+" selected");
        Runnable bind=()->{
            // An empty query matches every app, because contains("") is always true.
            String query=search.getText().toString().trim().toLowerCase(Locale.ROOT);visible.clear();ArrayList<String> names=new ArrayList<>();
            for(String item:all){
                // Matching is case-insensitive on either the label or the package name.
                if(labels.get(item).toLowerCase(Locale.ROOT).contains(query)||item.toLowerCase(Locale.ROOT).contains(query)){
                    visible.add(item);names.add(labels.get(item));
                }
            }
            list.setAdapter(new ArrayAdapter<String>(activity,android.R.layout.simple_list_item_multiple_choice,names){
                @Override public View getView(int position,View reused,ViewGroup parent){
                    // Row positions index visible, which lines up with names because both lists
                    // are filled in the same loop.
                    CheckedTextView view=(CheckedTextView)super.getView(position,reused,parent);String packageName=visible.get(position);
                    view.setMinimumHeight(dp(activity,56));view.setContentDescription("Route app "+packageName);view.setSingleLine(false);
                    view.setPadding(dp(activity,12),dp(activity,8),dp(activity,12),dp(activity,8));
                    Drawable icon=icons.get(packageName);if(icon==null){
                        // A package that cannot be found gets the default activity icon, and that
                        // icon is cached too.
                        try{icon=manager.getApplicationIcon(packageName);}catch(PackageManager.NameNotFoundException ignored){icon=manager.getDefaultActivityIcon();}
                        icons.put(packageName,icon);
                    }
                    // Compound drawables need explicit bounds; here they are set to 32 dp square.
                    icon.setBounds(0,0,dp(activity,32),dp(activity,32));view.setCompoundDrawablesRelative(icon,null,null,null);view.setCompoundDrawablePadding(dp(activity,12));return view;
                }
            });
            // Checked state belongs to positions, which change with each filter, so choices are
            // cleared and then rebuilt from selected.
            list.clearChoices();for(int index=0;index<visible.size();index++)list.setItemChecked(index,selected.contains(visible.get(index)));count.run();
        };
        list.setOnItemClickListener((parent,view,position,id)->{
            // By the time this listener runs the ListView has already toggled the row, so its
            // checked state is copied into selected.
            String packageName=visible.get(position);if(list.isItemChecked(position))selected.add(packageName);else selected.remove(packageName);count.run();
        });
        search.addTextChangedListener(new TextWatcher(){
            @Override public void beforeTextChanged(CharSequence value,int start,int count,int after){}
            @Override public void onTextChanged(CharSequence value,int start,int before,int count){bind.run();}
            @Override public void afterTextChanged(Editable value){}
        });
        AlertDialog dialog=new AlertDialog.Builder(activity).setTitle("Choose apps").setView(body).setNegativeButton("Cancel",null)
                .setPositiveButton("Done",(item,i)->result.selected(new TreeSet<>(selected))).create();
        dialog.setOnShowListener(item->{
            // The keyboard starts hidden and the window resizes when it opens, which feeds
            // PickerBody's height cap.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            for(int button:new int[]{AlertDialog.BUTTON_POSITIVE,AlertDialog.BUTTON_NEGATIVE}){dialog.getButton(button).setAllCaps(false);dialog.getButton(button).setMinHeight(dp(activity,48));}
            // Focusing the body keeps the search field from taking focus when the dialog opens.
            body.setFocusableInTouchMode(true);body.requestFocus();
        });
        // bind runs before show, so the list and the count are filled when the dialog appears.
        bind.run();dialog.show();
    }

    /**
     * Converts dp to whole pixels; at density 2.0, dp(16) is 32.
     */
    private static int dp(Context context,int value){return Math.round(value*context.getResources().getDisplayMetrics().density);}

    private static final class PickerBody extends LinearLayout{
        private int visibleHeight;
        private final ViewTreeObserver.OnGlobalLayoutListener resize=()->{
            Rect rectangle=new Rect();getWindowVisibleDisplayFrame(rectangle);
            // Layout is requested only when the visible height actually changes, so each layout
            // pass does not trigger another.
            if(rectangle.height()!=visibleHeight){visibleHeight=rectangle.height();requestLayout();}
        };
        PickerBody(Context context){super(context);setOrientation(VERTICAL);setTag("app-picker-body");}
        /**
         * The listener is registered only while the view is attached and is removed on detach.
         */
        @Override protected void onAttachedToWindow(){super.onAttachedToWindow();getViewTreeObserver().addOnGlobalLayoutListener(resize);}
        @Override protected void onDetachedFromWindow(){getViewTreeObserver().removeOnGlobalLayoutListener(resize);super.onDetachedFromWindow();}
        // Fits the body to the visible window area, e.g. while the keyboard is shown.
        @Override protected void onMeasure(int widthSpec,int heightSpec){
            Rect rectangle=new Rect();getWindowVisibleDisplayFrame(rectangle);int screen=rectangle.height()>0?rectangle.height():getResources().getDisplayMetrics().heightPixels;
            // Example at density 2 with a 1000 px visible frame: dp(380) is 760 and 1000 minus 360
            // is 640, so max(200, 640) is 640 and the limit is 640. The body is then measured
            // exactly at that limit, or at the parent's size if that is smaller.
            int limit=Math.min(dp(getContext(),380),Math.max(dp(getContext(),100),screen-dp(getContext(),180)));int mode=MeasureSpec.getMode(heightSpec),size=MeasureSpec.getSize(heightSpec);
            super.onMeasure(widthSpec,MeasureSpec.makeMeasureSpec(mode==MeasureSpec.UNSPECIFIED?limit:Math.min(limit,size),MeasureSpec.EXACTLY));
        }
    }

    private AppSelectionDialog(){}
}
