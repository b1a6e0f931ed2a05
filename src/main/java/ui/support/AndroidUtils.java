/*
 * Static Android helpers: a permission check that also consults the permission's app-op, identity
 * text for debug strings, argument guards and clamps, and hint copying from ancestor views.
 */
package ui.support;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.WithHint;
import androidx.core.content.PermissionChecker;

public class AndroidUtils {

    public static int checkPermissionWithOp(Context context,
                                            String permission) {

        final int pid = android.os.Process.myPid();
        final int uid = android.os.Process.myUid();
        final String packageName = context.getPackageName();

        // Checks the plain permission for this process first; a denial here is final and the
        // app-op is never consulted.
        int permissionCompatResult = context.checkPermission(permission, pid, uid);
        if (permissionCompatResult == PackageManager.PERMISSION_DENIED) {
            return PackageManager.PERMISSION_DENIED;
        }

        String op;

        if(Build.VERSION.SDK_INT >= 23){
            op = AppOpsManager.permissionToOp(permission);
        } else {
            op = null;
        }

        // No app-op backs this permission, or the API is below 23, so the plain grant stands.
        if (op == null) {
            return PackageManager.PERMISSION_GRANTED;
        }
        String callingPackage = packageName;
        // Falls back to the first package sharing this uid; if there is none, the result is
        // denied.
        if (callingPackage == null) {
            String[] packageNames = context.getPackageManager().getPackagesForUid(uid);
            if (packageNames == null || packageNames.length <= 0) {
                return PackageManager.PERMISSION_DENIED;
            }
            callingPackage = packageNames[0];
        }

        int opMode;
        if(Build.VERSION.SDK_INT >= 23){
            AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
            // noteProxyOpNoThrow notes the op for the package and returns its mode instead of
            // throwing when it is not allowed.
            opMode = appOps.noteProxyOpNoThrow(op, callingPackage);
        } else {
            opMode = AppOpsManager.MODE_IGNORED;
        }

        if (opMode == AppOpsManager.MODE_ALLOWED) {
            return PackageManager.PERMISSION_GRANTED;
        } else {
            // Denied by the app op.
            return PermissionChecker.PERMISSION_DENIED_APP_OP;
        }
    }

    /**
     * Appends the simple class name, an opening brace and the identity hash in hex, e.g.
     * "Foo{1a2b3c"; no closing brace is added. A null object appends just "null".
     */
    public static void appendIdentity(Object object, StringBuilder builder){
        String string;
        if (object == null) {
            string = "null";
        } else {
            string = object.getClass().getSimpleName();
            // Anonymous classes have an empty simple name, so the binary name after its last dot
            // is used, e.g. "a.b.Outer$1" becomes "Outer$1".
            if (string.length() <= 0) {
                string = object.getClass().getName();
                int index = string.lastIndexOf('.');
                if (index > 0) {
                    string = string.substring(index + 1);
                }
            }
            builder.append(string).append('{');
            string = Integer.toHexString(System.identityHashCode(object));
        }
        builder.append(string);
    }

    public static int requireNonNegative(int value) {
        if (value < 0)
            throw new IllegalArgumentException();
        return value;
    }

    /**
     * A null errorMessage still works, since String.valueOf turns it into the text "null".
     */
    public static <T> T requireNonNull(T reference, final Object errorMessage) {
        if (reference == null)
            throw new NullPointerException(String.valueOf(errorMessage));
        return reference;
    }

    public static float clampFloat(float value, float min, float max) {
        // Min is tested first, so when min > max any value below min returns min. A NaN value
        // fails both tests and comes back unchanged.
        return (value < min) ? min : (value > max) ? max : value;
    }

    public static int clampInt(int value, int min, int max) {
        return (value < min) ? min : (value > max) ? max : value;
    }

    public static InputConnection applyHintFromParent(InputConnection inputConnection, EditorInfo editorInfo, View view){
        // Only fills a hint that is still missing, walking up through View ancestors and taking
        // the hint of the nearest WithHint.
        if ((inputConnection != null) && (editorInfo.hintText == null)) {
            for (ViewParent hintParent = view.getParent(); hintParent instanceof View; hintParent = hintParent.getParent()) {
                if (hintParent instanceof  WithHint) {
                    editorInfo.hintText = ((WithHint) hintParent).getHint();
                    break;
                }
            }
        }
        return inputConnection;
    }

}
