/*
 * Static helpers that write Base64 text to a file as bytes, create directories, report the app
 * files directory and the camera photo directory, test whether a path exists, and list one
 * directory's file names as JSON text. Each works only on the path it is given and keeps no state
 * between calls.
 */
package www.vscomm.net.file;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.net.util.Base64;
import org.json.JSONArray;

public class HSFile {

    public static boolean writeFile(String path, String b64){
        File file = new File(path);
        byte[] data = Base64.decodeBase64(b64.getBytes());
        // FileOutputStream replaces any existing contents; an IOException from opening or writing
        // gives false.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data,0,data.length);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public static void makePath(String path){
        File file = new File(path);
        Log.e("makePath", path);
        if(!file.exists()){
            // mkdirs also creates missing parent folders; its result is only logged, not returned.
            Log.e("makePath==>", path+"="+file.mkdirs());
        }else{
            Log.e("makePath==>", path+"= exist");
        }
    }

    public static String getAppPath(Context ctx){
        return ctx.getFilesDir().getAbsolutePath();
    }

    public static String getPhotoPath(){
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/Camera";

        return path;
    }

    public static boolean checkFile(String path){
        File file = new File(path);
        if(file.exists()){
            return true;
        }
        return false;
    }

    static void enumFile(JSONArray array, File parentPath, String endString)  {
        Log.e("enumFiles", endString);
        if(parentPath == null || parentPath.exists() == false){
            return;
        }

        Log.e("enumFiles", "isDirectory="+parentPath.listFiles());

        try {
            // Not recursive: subfolders are skipped. If parentPath is a regular file, listFiles
            // returns null and the catch absorbs the failure, leaving array unchanged.
            for (File f : parentPath.listFiles()) {
                if (f.isDirectory() == false) {
                    String fileName = f.getName();
                    // "*" adds every file; otherwise the name must end with endString and be
                    // longer than it, so with ".jpg" the name "a.jpg" is added but a file named
                    // just ".jpg" is not.
                    if (endString.equals("*")) {
                        array.put(fileName);
                    } else if (fileName.length() > endString.length() &&
                            fileName.substring(fileName.length() - endString.length()).equals(endString)) {
                        array.put(fileName);
                    }

                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return;
    }

    public static String enumFiles(String path, String endString){

        JSONArray jsonArray = new JSONArray();

        enumFile(jsonArray,new File(path),endString);

        return jsonArray.toString();
    }
}
