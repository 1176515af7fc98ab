/*
 * Stores a per-app VPN routing policy as JSON in the no-backup files directory and applies it to a
 * VpnService.Builder. The policy either routes all apps, only the selected apps, or all apps
 * except the selected ones. Policy checks the mode, the app count and the identifier form on each
 * construction, so both saved and reloaded policies pass the same checks. read falls back to "all"
 * when no file exists and turns any read or validation failure into IllegalStateException. apply
 * reads the policy, narrows it to apps still installed, and then adds allowed or disallowed apps
 * to the builder.
 */
package org.strongswan.android.rookstride;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppRouting{
    public static final class Policy{
        public final String mode;
        public final SortedSet<String> packages;
        public Policy(String mode,Collection<String> selected){
            if(!Arrays.asList("all","only","exclude").contains(mode))throw new IllegalArgumentException("Unknown routing mode");
            // The TreeSet sorts and removes duplicates, so the 512 limit counts distinct names.
            this.mode=mode;packages=new TreeSet<>(selected);
            if(packages.size()>512)throw new IllegalArgumentException("Too many selected apps");
            for(String item:packages){
                // The identifier needs a leading letter and at least one dot-separated segment:
                // "com.example" passes, while "example" and "1app.x" fail.
                if(!item.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+"))throw new IllegalArgumentException("Invalid app identifier");
            }
            // An "only" policy with no apps is rejected.
            if(mode.equals("only")&&packages.isEmpty())throw new IllegalArgumentException("Choose at least one app");
        }
    }

    private static AtomicFile file(Context context){
        // AtomicFile lets save replace the whole file through startWrite and finishWrite, or
        // discard a partial write through failWrite.
        return new AtomicFile(new File(context.getNoBackupFilesDir(),"app-routing.json"));
    }

    /**
     * Checks only the base file, so read treats a missing file as the default "all" policy.
     */
    public static boolean configured(Context context){return file(context).getBaseFile().exists();}

    public static Policy read(Context context){
        if(!configured(context))return new Policy("all",Collections.emptySet());
        try(FileInputStream input=file(context).openRead()){
            // Reads one byte past the limit so oversized files can be rejected.
            byte[] bytes=new byte[65537];int length=0;
            // Reads until the buffer is full or read reports no more data.
            while(length<bytes.length){int read=input.read(bytes,length,bytes.length-length);if(read<=0)break;length+=read;}
            // A length of 65537 means the file is larger than the 65536-byte limit.
            if(length>65536)throw new IOException();
            JSONObject object=new JSONObject(new String(bytes,0,length,StandardCharsets.UTF_8));
            TreeSet<String> packages=new TreeSet<>();JSONArray array=object.getJSONArray("packages");
            for(int index=0;index<array.length();index++)packages.add(array.getString(index));
            return new Policy(object.getString("mode"),packages);
        }catch(Exception exception){
            // Bad JSON, missing "mode" or "packages" keys, and a Policy that fails its checks all
            // end up here with a message the user can act on.
            throw new IllegalStateException("App routing could not be read. Save your routing choices again.",exception);
        }
    }

    public static void save(Context context,Policy policy)throws Exception{
        AtomicFile atomicFile=file(context);FileOutputStream output=null;
        try{
            output=atomicFile.startWrite();
            output.write(new JSONObject().put("mode",policy.mode).put("packages",new JSONArray(policy.packages)).toString().getBytes(StandardCharsets.UTF_8));
            atomicFile.finishWrite(output);
        }catch(Exception exception){
            // failWrite only runs if startWrite returned a stream, and the original exception is
            // rethrown either way.
            if(output!=null)atomicFile.failWrite(output);
            throw exception;
        }
    }

    public static SortedSet<String> installed(Context context,Policy policy){
        // Keeps only selected apps that the PackageManager still finds, and leaves out this app's
        // own package.
        TreeSet<String> result=new TreeSet<>();
        for(String item:policy.packages){
            try{
                context.getPackageManager().getApplicationInfo(item,0);
                if(!item.equals(context.getPackageName()))result.add(item);
            }catch(PackageManager.NameNotFoundException ignored){}
        }
        // An "only" policy whose apps are all gone is refused here rather than producing a builder
        // with only this app allowed.
        if(policy.mode.equals("only")&&result.isEmpty())throw new IllegalStateException("Your selected apps are no longer installed. Update App routing before connecting.");
        return result;
    }

    public static void apply(Context context,VpnService.Builder builder)throws PackageManager.NameNotFoundException{
        Policy policy=read(context);
        // For "all" the builder is left untouched.
        if(policy.mode.equals("all"))return;
        SortedSet<String> packages=installed(context,policy);
        if(policy.mode.equals("only")){
            // In "only" mode the app's own package is always allowed, even though installed left
            // it out of the set.
            builder.addAllowedApplication(context.getPackageName());
            for(String item:packages)builder.addAllowedApplication(item);
        }else{
            for(String item:packages)builder.addDisallowedApplication(item);
        }
    }

    private AppRouting(){}
}
