/*
 * Tracks the screen being shown and a back stack of earlier screens, and checks every screen name
 * against a fixed route list. go pushes the current screen before it switches, and back pops it
 * again. root and ancestor rebuild or trim the stack, putting Home under any target that is not
 * Home. saved flattens the stack with the current screen last, and restore reads that same layout
 * back.
 */
package org.strongswan.android.rookstride;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AppNavigation{
    private static final List<String> ROUTES=Arrays.asList("Home","Servers","Add","Setup",
            "Import","Protocols","VPN","Settings","PairServer","ServerSettings",
            "AppSettings","Activity","Routing","People","Sessions","Guide","Stories",
            "Progress","FAQ","Administrators");
    private static final List<String> MAIN=Arrays.asList("Home","Servers","Routing",
            "Stories","AppSettings");

    private final ArrayList<String> history=new ArrayList<>();
    private String current="Home";

    public String current(){return current;}

    public void go(String screen){
        if(!ROUTES.contains(screen))throw new IllegalArgumentException("Unknown screen");
        // Going to the screen already shown leaves the stack unchanged, so repeated taps never
        // push duplicates.
        if(!current.equals(screen)){history.add(current);current=screen;}
    }

    public void root(String screen){
        if(!MAIN.contains(screen))throw new IllegalArgumentException("Not a main destination");
        history.clear();
        // For example, root("Servers") leaves history [Home] with Servers current, so back returns
        // to Home; root("Home") leaves history empty.
        if(!screen.equals("Home"))history.add("Home");
        current=screen;
    }

    /**
     * Returns false when there is nothing to pop and leaves current unchanged, so the caller
     * decides what leaving means.
     */
    public boolean back(){
        if(history.isEmpty())return false;
        current=history.remove(history.size()-1);
        return true;
    }

    public void ancestor(String screen){
        if(!ROUTES.contains(screen))throw new IllegalArgumentException("Unknown screen");
        if(current.equals(screen))return;
        // lastIndexOf finds the most recent entry: with history [Home, Servers, Setup] and Import
        // current, ancestor("Servers") gets index 1, pops until one entry is left, and ends with
        // [Home] and Servers current.
        int index=history.lastIndexOf(screen);
        if(index<0){
            // If the screen is not on the stack, this resets like root but accepts any route, not
            // only main ones.
            history.clear();
            if(!screen.equals("Home"))history.add("Home");
            current=screen;
            return;
        }
        while(history.size()>index)history.remove(history.size()-1);
        current=screen;
    }

    public void main(String screen){
        if(!MAIN.contains(screen))throw new IllegalArgumentException("Not a main destination");
        // Home resets the stack, while other main destinations are pushed through go so back still
        // returns to the previous screen.
        if(screen.equals("Home"))root(screen); else go(screen);
    }

    public String mainDestination(){
        // Otherwise the search runs from the newest history entry downward and falls back to Home
        // if no main screen is found.
        if(MAIN.contains(current))return current;
        for(int index=history.size()-1;index>=0;index--){
            if(MAIN.contains(history.get(index)))return history.get(index);
        }
        return "Home";
    }

    public ArrayList<String> saved(){
        ArrayList<String> values=new ArrayList<>(history);
        // The current screen is appended last, which is the layout restore expects.
        values.add(current);
        return values;
    }

    public void restore(ArrayList<String> values){
        history.clear();
        current="Home";
        if(values==null||values.isEmpty())return;
        // Any unknown screen discards the whole saved stack.
        for(String value:values){
            // An unknown entry returns early, which leaves the Home reset made above in place.
            if(!ROUTES.contains(value))return;
        }
        history.addAll(values);
        // The list is known to be non-empty here, so the last saved entry can safely be popped to
        // become current again.
        current=history.remove(history.size()-1);
    }

    public static boolean serverOnly(String screen){
        return Arrays.asList("Settings","PairServer","ServerSettings","Administrators",
                "People","Sessions").contains(screen);
    }
}
