/*
 * Looks up the host app's resource ids by reading the static int fields of its generated R inner
 * classes through reflection, falling back to Resources.getIdentifier when a class could not be
 * loaded. A single instance is created on the first getInstance call, and its constructor fills
 * the static class fields from that context's package name. Static helpers also read the app's
 * label and icon and draw a Drawable into a Bitmap.
 */
package com.ij.fad.support;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.lang.reflect.Field;

public class ResourceFinder {

    /**
     * Created on the first getInstance call; contexts passed in later calls are ignored.
     */
    private static ResourceFinder instance;

    private Context context;

    private static final String TAG = ResourceFinder.class.getName();

    private static Class<?> drawableClass = null;

    private static Class<?> layoutClass = null;

    /**
     * Public because SplashView passes it to getResourceId; null when R$id could not be loaded.
     */
    public static Class<?> idClass = null;

    private static Class<?> animClass = null;

    private static Class<?> styleClass = null;

    private static Class<?> stringClass = null;

    private static Class<?> arrayClass = null;

    /**
     * Loads the R inner classes of the host package by reflection.
     */
    private ResourceFinder(Context context) {
        // The application context is kept so the shared instance never holds an Activity.
        this.context = context.getApplicationContext();
        // Each R class is loaded on its own; a missing one is logged and leaves its field null,
        // which makes getResourceId use getIdentifier for that type.
        String className = this.context.getPackageName() + ".R$drawable";
        try {
            drawableClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        className = this.context.getPackageName() + ".R$layout";
        try {
            layoutClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        className = this.context.getPackageName() + ".R$id";
        try {
            idClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        className = this.context.getPackageName() + ".R$anim";
        try {
            animClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        className = this.context.getPackageName() + ".R$style";
        try {
            styleClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        className = this.context.getPackageName() + ".R$string";
        try {
            stringClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        className = this.context.getPackageName() + ".R$array";
        try {
            arrayClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Id of an R.drawable entry.
     */
    private int getDrawableId(String name) throws IllegalAccessException, NoSuchFieldException {
        return getResourceId(drawableClass, name, "drawable");
    }

    /**
     * Index of an R.styleable attribute, 0 if not found.
     */
    private int getStyleableId(String arrayName, String subName) {
        // Scans the nested classes of the package's R for one named styleable and looks for the
        // field "<arrayName>_<subName>", e.g. "MyView" and "color" give "MyView_color". Its value
        // is turned into a string and parsed; 0 is returned when it is not found or anything is
        // thrown.
        String res = context.getPackageName() + ".R";
        String arrayField = arrayName + "_" + subName;
        int ret = 0;
        try {
            Class<?> rid = Class.forName(res);
            Class<?>[] rds = rid.getClasses();
            for (Class<?> r : rds) {
                if (r.getSimpleName().equals("styleable")) {
                    Field[] fs = r.getFields();
                    for (Field f : fs) {
                        if (f.getName().equals(arrayField)) {
                            // The field is static, so the argument passed to get is ignored.
                            ret = Integer.parseInt("" + f.get(arrayField));
                            return ret;
                        }

                    }

                }
            }

        } catch (Throwable e) {
            ThrowableExtension.printStackTrace(e);
        }
        return ret;
    }

    /**
     * Draws a Drawable into a new Bitmap.
     */
    public static Bitmap toBitmap(Drawable drawable) {
        // Uses the drawable's intrinsic size; Bitmap.createBitmap throws when either size is not
        // positive, as with drawables that report -1.
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Shared ResourceFinder instance.
     */
    public static ResourceFinder getInstance(Context context) {

        if (instance == null) {
            instance = new ResourceFinder(context);
        }

        return instance;
    }

    /**
     * Id of an R.layout entry.
     */
    private int getLayoutId(String name) throws IllegalAccessException, NoSuchFieldException {
        return getResourceId(layoutClass, name, "layout");
    }

    /**
     * Application label (android:label).
     */
    public static String getAppName(Context context) {
        // The label is looked up for the context's own package through the application
        // PackageManager.
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = context.getApplicationContext().getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            applicationInfo = null;
        }
        String applicationName = (String) packageManager.getApplicationLabel(applicationInfo);
        return applicationName;
    }

    /**
     * Id of an R.id entry.
     */
    private int getIdId(String idName) throws IllegalAccessException, NoSuchFieldException {
        return getResourceId(idClass, idName, "id");
    }

    /**
     * Application icon (android:icon).
     *
     * @return icon, or null if not found
     */
    public static Drawable getAppIcon(Context context) {
        // Null only when the package cannot be found.
        Drawable icon = null;
        try {
            PackageManager mpm = context.getPackageManager();
            icon = mpm.getApplicationIcon(context.getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            ThrowableExtension.printStackTrace(e);
        }
        return icon;
    }

    /**
     * Id of an R.anim entry.
     */
    private int getAnimId(String name) throws IllegalAccessException, NoSuchFieldException {
        return getResourceId(animClass, name, "anim");
    }

    /**
     * Id of an R.style entry.
     */
    private int getStyleId(String name) throws IllegalAccessException, NoSuchFieldException {
        return getResourceId(styleClass, name, "style");
    }

    /**
     * Id of an R.string entry.
     */
    private int getStringId(String name) throws IllegalAccessException, NoSuchFieldException {
        return getResourceId(stringClass, name, "string");
    }

    /**
     * Id of an R.array entry.
     */
    private int getArrayId(String name) throws IllegalAccessException, NoSuchFieldException {
        return getResourceId(arrayClass, name, "array");
    }

    /**
     * An R.styleable array, null if not found.
     */
    private int[] getStyleableArray(String name) {

        // Loads R$styleable directly and returns the static int[] whose name matches exactly; null
        // when it is absent or any error occurs.
        String res = context.getPackageName() + ".R$styleable";
        try {
            Class<?> sty = Class.forName(res);
            Field[] fs = sty.getFields();
            for (Field f : fs) {
                if (f.getName().equals(name)) {

                    return (int[]) f.get(null);

                }

            }

        } catch (Throwable e) {
            ThrowableExtension.printStackTrace(e);
        }

        return null;
    }

    /**
     * Resource id from the given R class, or via Resources.getIdentifier when the class is missing.
     */
    public final int getResourceId(Class<?> c, String name, String type) throws IllegalAccessException, NoSuchFieldException {
        // With no R class, getIdentifier returns 0 for an unknown name, which becomes an unchecked
        // IllegalArgumentException rather than the declared exceptions.
        if (c == null) {

            Log.i(TAG, "getRes(null," + name + ")");

            int id = context.getResources().getIdentifier(name, type, context.getPackageName());
            if (id == 0) {
                throw new IllegalArgumentException("ResClass is not initialized. "
                        + "Please make sure you have " + "added neccessary resources. "
                        + "Also make sure you have " + context.getPackageName()
                        + ".R$* configured in obfuscation. field="
                        + name);
            }

            return id;
        } else {

            try {
                // getField finds only public fields; the argument to getInt is ignored because the
                // field is static.
                return c.getField(name).getInt(name);
            } catch (Exception e) {

                Log.e(TAG, "getRes(" + c.getName() + ", " + name + ")", e);

                Log.e(TAG, "Error getting resource. Make sure you have copied all resources (res/) from "
                        + "SDK to your project. ", e);
                // The same exception is rethrown after logging, so callers see e.g.
                // NoSuchFieldException for an unknown name.
                throw e;
            }
        }
    }

}
